/*
 * Holds one record whose snake_case property names are kept as they stand; yes/no settings such as
 * is_ads and is_maintain are strings, not booleans.
 */
package com.music.streaming.models

data class Data(
     val id: Int,
     val created_at: String,
     val updated_at: String,
     val name: String,
     val thumbnail: Any,
     val is_maintain: String,
     val ads_rate: String,
     val is_ads: String,
     val is_admob_ads: String,
     val country: String
) {
    /**
     * Uses the same layout as the generated form, but leaves thumbnail unquoted because its type
     * is Any.
     */
    override fun toString(): String {
        return "Data(id=$id, created_at='$created_at', updated_at='$updated_at', name='$name', " +
                "thumbnail=$thumbnail, is_maintain='$is_maintain', ads_rate='$ads_rate', " +
                "is_ads='$is_ads', is_admob_ads='$is_admob_ads', country='$country')"
    }
}
