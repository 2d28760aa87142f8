package items

/**
 * A list item that is known under several ids; a DataSourceIdItemList finds it under each of them.
 */
interface MultiIdItem {
    /**
     * An id may be null, so code indexing items by id has to skip or handle those entries.
     */
    val ids: List<String?>
}
