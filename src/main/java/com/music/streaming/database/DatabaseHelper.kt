/*
 * Keeps favorite channels in a local SQLite table through OrmLite, with one table built from
 * ChannelsEntity. favoriteMusic and checkFavoriteMusic both load every stored row through the DAO
 * cached by getMusicFavoriteTables. They treat a row as matching when either its id or its url
 * equals that of the given entity.
 */
package com.music.streaming.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import com.music.streaming.models.ChannelsEntity
import java.sql.SQLException

class DatabaseHelper(context: Context) : OrmLiteSqliteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * Filled on first use by getMusicFavoriteTables and reused by every later call.
     */
    private var musicFavoriteTables: Dao<ChannelsEntity, Int>? = null

    companion object {
        private const val DATABASE_NAME = "music_stream.db"
        private const val DATABASE_VERSION = 1
    }

    override fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource) {
        try {
            TableUtils.createTable(connectionSource, ChannelsEntity::class.java)
        } catch (e: SQLException) {
            Log.e("error", e.message!!)
        }
    }

    /**
     * Any version change drops the table together with its rows and builds it again empty, so
     * stored favorites do not survive an upgrade.
     */
    override fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        try {
            TableUtils.dropTable<ChannelsEntity, Any>(connectionSource, ChannelsEntity::class.java, true)
            onCreate(database, connectionSource)
        } catch (e: SQLException) {
            Log.e("error", e.message!!)
        }
    }

    /**
     * Toggles a favorite. The first matching row is deleted and true is returned; with no match
     * the entity is marked isFav and inserted, and false is returned. For example, with stored ids
     * 3 and 7, passing id 7 removes row 7 and returns true.
     */
    @Throws(SQLException::class)
    fun favoriteMusic(data: ChannelsEntity): Boolean {
        var existData = false
        val musicFavoriteDao = getMusicFavoriteTables()
        val queryAll = getMusicFavoriteTables().queryForAll()

        for (i in queryAll.indices) {
            if (queryAll[i].id == data.id || queryAll[i].url == data.url) {
                existData = true
                musicFavoriteDao.delete(queryAll[i])
                break
            }
        }
        if (!existData) {
            data.isFav = true
            musicFavoriteDao.create(data)
        }
        return existData
    }

    /**
     * Uses the same id-or-url match as favoriteMusic but changes nothing; it returns false on an
     * empty table.
     */
    @Throws(SQLException::class)
    fun checkFavoriteMusic(data: ChannelsEntity): Boolean {
        var existData = false
        val queryAll = getMusicFavoriteTables().queryForAll()
        for (i in queryAll.indices) {
            if (queryAll[i].id == data.id || queryAll[i].url == data.url) {
                existData = true
                break
            }
        }
        return existData
    }

    @Throws(SQLException::class)
    fun getMusicFavoriteTables(): Dao<ChannelsEntity, Int> {
        if (musicFavoriteTables == null) {
            musicFavoriteTables = getDao(ChannelsEntity::class.java)
        }
        return musicFavoriteTables!!
    }
}
