/*
 * Wraps a map of field names to values as the zd_custom_fields XML element. The map stays null
 * when none is given.
 */
package jetbrains.youtrack.zendesk.rest.integration

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "zd_custom_fields")
@XmlType(name = "NHDCustomFields")
class NHDCustomFields(values: Map<String, String>? = null) {

    @XmlElement(name = "zd_custom_fields")
    var zd_custom_fields = values
}
