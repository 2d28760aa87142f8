package m3

/**
 * Builds the option lists of quick option bars from groups of options.
 */
object EntityGroups {
    /** Adds the options of [groups] to [list], group after group, each group in its own order. */
    @JvmStatic
    fun fillList(list: MutableList<in Entity>, groups: List<List<Entity>>) {
        // Appends: options already in the list stay in front. An empty group adds nothing.
        groups.forEach { list.addAll(it) }
    }
}
