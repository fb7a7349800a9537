package com.talvotix.sdk.core

import com.talvotix.sdk.model.ContentItem

/** The content of the applied context: group key -> content key -> items. */
internal class ContentProvider {
    /**
     * The whole map is replaced at once, so readers see either the old content or the new, never a
     * mix.
     */
    @Volatile
    private var content: Map<String, Map<String, List<ContentItem>>>? = null

    fun setContent(content: Map<String, Map<String, List<ContentItem>>>?) {
        this.content = content
    }

    fun getContent(): Map<String, Map<String, List<ContentItem>>>? = content

    /** The items of [group]/[key] carrying every one of [tags] (all items when [tags] is empty). */
    fun getContentList(group: String, key: String, tags: List<String> = emptyList()): List<ContentItem> =
        items(group, key).filter { item -> item.tags.orEmpty().containsAll(tags) }

    /** By the items' time; an item without one counts as the oldest. */
    fun getEarliestContent(group: String, key: String): ContentItem? = items(group, key).minByOrNull { it.createdAt ?: 0L }

    /**
     * Items without a time count as 0. Ties go to the first item in the list.
     */
    fun getLatestContent(group: String, key: String): ContentItem? = items(group, key).maxByOrNull { it.createdAt ?: 0L }

    /**
     * A missing content, group or key gives an empty list.
     */
    private fun items(group: String, key: String): List<ContentItem> = content?.get(group)?.get(key).orEmpty()
}
