/*
 * Runs WyvernAccountCRUD and Accounts against the database. Each test builds its names and e-mails
 * from freshName, so runs do not collide with rows left from earlier runs. One test covers the
 * rules for creating characters. One follows an e-mail/password account through validation and
 * password reset. One links a Steam id and an Apple user id to an e-mail and resolves them both
 * ways. The crud field is the one shared helper, and the tests share no rows.
 */
package com.dalrodor.wyvern.accounts

import com.dalrodor.wyvern.DataSource
import com.dalrodor.wyvern.TestSupport.freshName
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Characters, e-mail/password accounts and linked identities against MariaDB. */
class AccountsDbTest {
    private val crud = WyvernAccountCRUD()
    /**
     * Each call yields a new address, so a second call stands for an unrelated account.
     */
    private fun email() = "${freshName()}@example.test"
    /**
     * The sex defaults to "F"; passing another value is how the gender check is reached.
     */
    private fun newChar(name: String, email: String, sex: String? = "F") = NewCharacter().also {
        it.name = name; it.email = email; it.race = "high elf"; it.image = "elf_f"; it.sex = sex
    }

    @Test
    fun createAndListCharacters() {
        val email = email()
        val name = freshName()
        // createCharacter returns null on success and a message on refusal. Name and e-mail are
        // upper-cased here, but every lookup below uses the lower-case forms, so both are expected
        // to match regardless of case.
        assertNull(crud.createCharacter(newChar(name.uppercase(), email.uppercase())))
        assertTrue(crud.isNameTaken(name))
        // A taken name under a different e-mail is refused with the same message as a name
        // BadNames rejects ("B0b" on the next line).
        assertEquals("Try another name", crud.createCharacter(newChar(name, email())))
        assertEquals("Try another name", crud.createCharacter(newChar("B0b", email)))
        assertEquals("Invalid gender", crud.createCharacter(newChar(freshName(), email, "X")))
        // The count is still 1, so none of the three refusals created a row.
        assertEquals(1, crud.countCharacters(email))

        val chars = crud.getCharacters(email)
        assertEquals(listOf(name), chars.map { it.name })
        assertEquals(1, chars[0].level)
        // The stored image is "players/" + the given image + ".S", so "elf_f" comes back as
        // "players/elf_f.S".
        assertEquals("players/elf_f.S", chars[0].image)
        assertEquals("high elf", chars[0].race)
        assertTrue(crud.getCharacters(email()).isEmpty())
    }

    @Test
    fun emailPasswordAccountLifecycle() {
        val email = email()
        val request = CreateAccountRequest().also { it.email = email; it.password = "5f933566e6a228758725650790720349" }
        // The first call creates the account with its validation token. The second call for the
        // same e-mail returns false, and the first token stays, as the check below shows.
        assertTrue(crud.createNewAccount(request, "tok-$email"))
        assertFalse(crud.createNewAccount(request, "tok2-$email"))
        crud.getAccount(email).let {
            assertTrue(it.accountExists); assertFalse(it.emailValidated); assertEquals("tok-$email", it.validationToken)
            assertFalse(it.toString().contains(request.password))     // a logged account shows no password
        }
        assertFalse(crud.getAccount(email()).accountExists)

        // confirmEmail returns false for a token no account holds. For a known token it returns
        // true and sets emailValidated.
        assertFalse(crud.confirmEmail("no-such-token"))
        assertEquals(email, crud.getEmailFromValidationToken("tok-$email"))
        assertTrue(crud.confirmEmail("tok-$email"))
        assertTrue(crud.getAccount(email).emailValidated)

        assertFalse(crud.changePassword(email, "new"))          // no reset token yet
        // awaitPassword stores a reset token, and only then does changePassword succeed. The new
        // value is stored exactly as passed.
        assertTrue(crud.awaitPassword(email, "reset-$email"))
        assertTrue(crud.changePassword(email, "new"))
        assertEquals("new", crud.getAccount(email).password)

        crud.awaitPassword(email, "reset2-$email")
        DataSource.getConnection().use { c ->                  // an expired reset token
            c.prepareStatement("UPDATE accounts SET token_expiration = NOW() - INTERVAL 1 HOUR WHERE email=?")
                .use { it.setString(1, email); it.executeUpdate() }
        }
        // A reset token whose expiration is an hour in the past is refused, and the earlier
        // password stays.
        assertFalse(crud.changePassword(email, "newer"))
        assertEquals("new", crud.getAccount(email).password)
    }

    @Test
    fun linkAndResolveIdentities() {
        val email = email()
        // A 17-digit id that differs per run: if nanoTime % 1000000000 is 123456789, the id is
        // 76561190123456789.
        val steamId = (76561190000000000L + System.nanoTime() % 1000000000L).toString()
        val accounts = Accounts()
        // An e-mail with no link resolves only to itself, and it has no linked e-mail.
        assertEquals(listOf(email), accounts.getAccountEmails(email))
        assertNull(accounts.getLinkedEmail(email))

        crud.linkSteamAccount(steamId, email)
        // After linking, the list starts with the identity that was asked for and then gives the
        // other one. Asking with the bare Steam id gives the same list as asking with its
        // "@steam.id" form.
        assertEquals(listOf(email, "$steamId@steam.id"), accounts.getAccountEmails(email))
        assertEquals(listOf("$steamId@steam.id", email), accounts.getAccountEmails("$steamId@steam.id"))
        assertEquals(listOf("$steamId@steam.id", email), accounts.getAccountEmails(steamId))
        assertEquals("$steamId@steam.id", accounts.getLinkedEmail(email))
        assertEquals(email, accounts.getLinkedEmail("$steamId@steam.id"))
        assertEquals(steamId.toLong(), accounts.steamIdForEmail(email))
        // A Steam identity that was never linked gives null.
        assertNull(accounts.emailForSteamId("1@steam.id"))

        // A character made under the Steam identity is listed for the linked e-mail too.
        val name = freshName()
        assertNull(crud.createCharacter(newChar(name, "$steamId@steam.id")))
        assertEquals(listOf(name), crud.getCharacters(email).map { it.name })

        // The middle part is fresh, so each run records a new Apple user id.
        val appleUser = "001234.${freshName()}.0001"
        crud.recordAppleEmail(appleUser, email)
        crud.recordAppleEmail(appleUser, "other@example.test")  // ignored: first one stays
        assertEquals(email, crud.getAppleEmailFromUserId(appleUser))
        // An Apple user id that was never recorded gives null.
        assertNull(crud.getAppleEmailFromUserId("unknown"))
    }
}
