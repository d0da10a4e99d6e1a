/*
 * Records four scores through Scores and reads them back by time window. First it inserts a fresh
 * list name into listnames. Each recordScoreAsync is awaited before the next one, so all rows
 * exist before the reads. One score goes to a list name that has no listnames row.
 */
package com.dalrodor.wyvern

import com.dalrodor.wyvern.TestSupport.freshName
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ScoresTest {
    @Test
    fun recordAndReadTopScores() = runBlocking {
        val list = "list-${freshName()}"
        DataSource.getConnection().use { c ->
            c.prepareStatement("INSERT INTO listnames SET name=?").use { it.setString(1, list); it.executeUpdate() }
        }
        val scores = Scores()
        val before = System.currentTimeMillis()
        for ((who, score) in listOf("ann" to 10L, "bob" to 30L, "cat" to 20L)) {
            scores.recordScoreAsync("$who@example.test", who, list, score).await()
        }
        // Nothing in the listnames table matches this name, and the read at the end expects no
        // rows back for it.
        scores.recordScoreAsync("dan@example.test", "dan", "no-such-list", 99).await()

        val day = scores.getScoresForPastNDay(list, 1)
        // The past-day read returns all three scores for the fresh list, compared as a set because
        // the order is not checked.
        assertEquals(setOf(10L, 30L, 20L), day.map { it.score }.toSet())
        assertEquals("bob@example.test", day.first { it.name == "bob" }.account)
        // The time of day is kept (seconds resolution).
        assertTrue(day.all { it.date >= before / 1000 * 1000 - 1000 && it.date <= System.currentTimeMillis() + 1000 })
        // Three scores fall within the past hour, so limit = 2 must cap the result at exactly two
        // rows.
        assertEquals(2, scores.getScoresForPastNHour(list, 1, limit = 2).size)
        assertTrue(scores.getScoresForPastNDay("no-such-list", 1).isEmpty())
    }
}
