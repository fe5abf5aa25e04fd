/* Stand-in for the maker's persistence library (kotlinx.dnq.link): delete policies of links. */
package kotlinx.dnq.link

enum class OnDeletePolicy { FAIL, CLEAR, CASCADE }
