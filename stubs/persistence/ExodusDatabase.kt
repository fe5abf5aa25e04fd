/* Stand-in for the maker's persistence library (jetbrains.exodus.database): where listeners are added (see kotlinx.dnq.listener.addListener). */
package jetbrains.exodus.database

interface IEventsMultiplexer
