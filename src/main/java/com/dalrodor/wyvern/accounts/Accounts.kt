/*
 * Resolves an account identifier, which is a plain email, a "<id>@steam.id" pseudo-email or a bare
 * Steam id, into the account's known addresses by looking up the other side in the steam_accounts
 * table. getAccountEmails builds that list, and getLinkedEmail and buildAccountQuery work from it.
 * Every database lookup goes through getStringForString, which opens its own connection and turns
 * any failure into null.
 */
package com.dalrodor.wyvern.accounts

import com.dalrodor.wyvern.DataSource
import java.sql.Connection
import java.sql.PreparedStatement
import org.apache.commons.lang3.StringUtils

class Accounts {

    companion object {
        const val STEAM_ID_FROM_EMAIL =
            "SELECT steamid FROM steam_accounts WHERE email=?"
        const val EMAIL_FROM_STEAM_ID =
            "SELECT email FROM steam_accounts WHERE steamid=?"
    }

    fun getAccountEmails(email: String): List<String> {
        val emails = mutableListOf<String>()
        when {
            email.endsWith("@steam.id") -> {
                emails.add(email)
                emailForSteamId(email)?.let {
                    emails.add(it)
                }
            }
            email.contains("@") -> {
                emails.add(email)
                steamIdForEmail(email)?.let {
                    emails.add("$it@steam.id")
                }
            }
            else -> {
                // A bare Steam id is normalised to its pseudo-email form.
                emails.add("$email@steam.id")
                emailForSteamId(email)?.let {
                    emails.add(it)
                }
            }
        }
        return emails
    }

    fun getLinkedEmail(emailOrSteamId: String): String? {
        val emails = getAccountEmails(emailOrSteamId)
        // Fewer than two entries means no row was found or the lookup failed.
        if (emails.size < 2) {
            return null
        }
        // For a plain email, the Steam pseudo-email is returned. For Steam input, the plain email
        // is returned.
        return if (emailOrSteamId.contains("@") && !emailOrSteamId.endsWith("@steam.id")) {
            if (emails[0].endsWith("@steam.id")) emails[0] else emails[1]
        } else {
            if (emails[0].endsWith("@steam.id")) emails[1] else emails[0]
        }
    }

    /**
     * A steamid value that is not numeric also yields null.
     */
    fun steamIdForEmail(email: String): Long? {
        return getStringForString(email, "steamid", STEAM_ID_FROM_EMAIL)
            ?.toLongOrNull()
    }

    fun emailForSteamId(steamId: String): String? {
        // This accepts both the bare id and the "@steam.id" form.
        val id = steamId.removeSuffix("@steam.id")
        return getStringForString(id, "email", EMAIL_FROM_STEAM_ID)
    }

    fun buildAccountQuery(
        query: String,
        emailOrSteamId: String,
        conn: Connection
    ): PreparedStatement = buildAccountQuery(query, getAccountEmails(emailOrSteamId), conn)

    // Expands the first "??" in the query into one bound parameter per account email.
    private fun buildAccountQuery(
        query: String,
        emails: List<String>,
        conn: Connection
    ): PreparedStatement {
        // For two emails this is "?, ?", so "... IN (??)" becomes "... IN (?, ?)". Parameters are
        // bound from 1 in list order. The caller must close the returned statement, and the
        // connection stays the caller's.
        val questionMarks = StringUtils.repeat("?", ", ", emails.size)
        val sql = query.replaceFirst("??", questionMarks)
        val stmt = conn.prepareStatement(sql)
        emails.forEachIndexed { i, email ->
            stmt.setString(i + 1, email)
        }
        return stmt
    }

    /**
     * Only the first row's column named by expect is read. Any exception yields null, the same as
     * no row.
     */
    fun getStringForString(lookup: String, expect: String, query: String): String? = try {
        DataSource.getConnection().use { conn ->
            conn.prepareStatement(query).use { stmt ->
                stmt.setString(1, lookup)
                stmt.executeQuery()
                val rs = stmt.executeQuery()
                if (rs.next()) {
                    rs.getString(expect)
                } else null
            }
        }
    } catch (x: Exception) {
        null
    }
}
