package com.dalrodor.wyvern

import java.util.ArrayList

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Score database management routines.
 */
class Scores {
    /**
     * Contains data parameters of a score result.
     */
    data class Score(val name: String, val account: String, val score: Long, val date: Long)

    companion object {
        /**
         * Inserts a score into the database.
         */
        internal const val RECORD_SCORE = "INSERT INTO scores SET\n name=?,\n account=?,\n list=(SELECT id FROM listnames WHERE name=?),\n score=?,\n `when`=from_unixtime(?)"

        /*
         * Gets the scores for up to N days/hours prior to the current time. The $1 placeholder is replaced with the
         * interval unit.
         */
        private const val GET_SCORES = "SELECT scores.name, scores.account, scores.score, scores.when\nFROM scores\nJOIN listnames\nON scores.list = listnames.id\nWHERE listnames.name = ?\nAND scores.when >= NOW() - INTERVAL ? $1\nLIMIT ?"
        /**
         * The interval unit cannot be a bind parameter, so it is spliced into the text; the
         * escaped \$1 is a literal marker, not a Kotlin template. With days = 7 the filter reads
         * "INTERVAL 7 DAY".
         */
        private val GET_SCORES_BY_DAY = GET_SCORES.replace("\$1", "DAY")
        private val GET_SCORES_BY_HOUR = GET_SCORES.replace("\$1", "HOUR")

        /**
         * The default number of scores to return with query operations.
         */
        private const val DEFAULT_LIMIT = 100
    }

    /**
     * Inserts a score into the database on a background thread.
     */
    fun recordScoreAsync(account: String, name: String, game: String, score: Long): Deferred<Any> = GlobalScope.async {
        Resources().use { resources ->
            val connection = resources.run { DataSource.getConnection().use() }
            val statement = resources.run { connection.prepareStatement(RECORD_SCORE).use() }
            // Only binding and executing are guarded: errors there are printed and the Deferred
            // still completes normally, while connection or prepare failures fail the Deferred.
            try {
                statement.setString(1, name)
                statement.setString(2, account)
                statement.setString(3, game)
                statement.setLong(4, score)
                statement.setLong(5, System.currentTimeMillis() / 1000L)
                statement.executeUpdate()
            } catch (x: Exception) { x.printStackTrace() }
        }
    }

    /**
     * Fetches and returns a score list for scores up to [days] old.
     */
    fun getScoresForPastNDay(listName: String, days: Int, limit: Int = DEFAULT_LIMIT) = getScores(
            listName, GET_SCORES_BY_DAY, days, limit)

    /**
     * Fetches and returns a score list for scores up to [hours] old.
     */
    fun getScoresForPastNHour(listName: String, hours: Int, limit: Int = DEFAULT_LIMIT) = getScores(
            listName, GET_SCORES_BY_HOUR, hours, limit)

    /**
     * Fetches and returns a score list for scores up to [numTimeUnits] old.
     */
    fun getScores(listName: String, query: String, numTimeUnits: Int, limit: Int = DEFAULT_LIMIT): List<Score> = Resources().use { resources ->
        val connection = resources.run { DataSource.getConnection().use() }
        // query must take list name, interval count and limit as its three placeholders, in that
        // order.
        val statement = resources.run { connection.prepareStatement(query).use() }
        statement.setString(1, listName)
        statement.setInt(2, numTimeUnits)
        statement.setInt(3, limit)
        val result = statement.executeQuery()

        val scores = ArrayList<Score>()
        while (result.next()) {
            val name = result.getString("name")
            val account = result.getString("account")
            val score = result.getLong("score")
            // getTimestamp returns null for a NULL when column, which would throw at date.time; time is
            // epoch milliseconds.
            val date = result.getTimestamp("when")
            scores.add(Score(name, account, score, date.time))
        }

        // Empty when no rows match.
        scores
    }

}
