// Stand-in for the data-store library's obfuscated migration type e_2: produces new data of type T
// from the value it is handed. Only the member DataMigrationAdapter overrides.
package U0

interface e_2<T> {
    suspend fun a(value: d_2): T
}
