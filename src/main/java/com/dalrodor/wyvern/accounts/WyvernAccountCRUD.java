/*
 * Reads and writes player accounts and their characters over JDBC, with each public method opening
 * its own connection from DataSource and running one parameterized statement inside
 * try-with-resources. An account row carries a validation token that expires one day after it is
 * issued. createNewAccount and awaitPassword store that token, confirmEmail turns it into an
 * activated account, and changePassword accepts a new password only while it is unexpired, then
 * clears it. createCharacter validates a new character, builds its XML description and inserts it
 * into players. Many methods swallow database errors and return false or null, while others let
 * them propagate.
 */
package com.dalrodor.wyvern.accounts;

import com.dalrodor.wyvern.DataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WyvernAccountCRUD {

    // Query to check if a name is taken ...
    final static String NAME_TAKEN = "SELECT name FROM players WHERE name=? LIMIT 1";

    /**
     * Pairs a character name with a date; setDaysToDeletion searches a list of these by name.
     */
    private static class Deletion {
        String name;
        Date date;
    }

    /**
     * createCharacter refuses once an email already has this many characters, so at most 100 rows
     * per email are created through it.
     */
    final static int MAX_CHARS = 100;

    /**
     * The placeholder here is bound by Accounts.buildAccountQuery rather than in this class; rows
     * come back with the most recent login first.
     */
    final static String LIST_CHARS =  "SELECT name, race, image, level FROM players WHERE email in (??) ORDER BY last_login DESC";

    /**
     * Nine placeholders, in this order: updated_at and created_on as Unix seconds, email, image,
     * name, password, race, sex and xml; createCharacter binds indexes 1 to 9 to match, so
     * reordering columns here means renumbering there.
     */
    final static String INSERT_CHAR = "INSERT INTO players SET" +
            "     updated_at=from_unixtime(?)," +
            "    age=0," +
            "    alignment=0," +
            "    banished=0," +
            "    bank_balance=0," +
            "    created_on=from_unixtime(?)," +
            "    deaths=0," +
            "    email=?," +
            "    image=?," +
            "    level=1," +
            "    login_count=0," +
            "    name=?," +
            "    password=?," +
            "    quest_points=0," +
            "    race=?," +
            "    sex=?," +
            "    xml=?," +
            "    xp=0," +
            "    wizard=0," +
            "    score=0," +
            "    score_noqp=0," +
            "    rate=0";

    /**
     * Copies every row into maps while the connection is still open, then builds Character objects
     * after it has closed. Any failure is rethrown with the email and statement text attached.
     */
    public List<Character> getCharacters(String email) throws Exception {
        // Declared outside the try so the catch block can report it; it is still null if getting
        // the connection or building the statement failed.
        PreparedStatement s = null; // Used for stmt in case of an error.

        List<Map<String,Object>> records;

        try (Connection conn = DataSource.getConnection();) {
            s = getListCharsSqlStatement(email, conn);
            ResultSet cursor = s.executeQuery();
            // The rows must be copied out here because the ResultSet can no longer be read once
            // the connection closes.
            records = arrayOfHashForCursor(cursor);
        }
        catch(Exception x) {
            throw new Exception("Error querying for email " + email + ": stmt=" + s + " Exception = " + x);
        }

        List<Character> chars = new ArrayList<>();
        for(Map<String,Object> record : records) {
            Character c = new Character();
            c.setName( (String) record.get("name"));
            c.setImage( (String) record.get("image"));
            c.setRace((String) record.get("race"));
            // The cast assumes the driver returns level as an Integer; any other numeric type
            // throws ClassCastException.
            c.setLevel((Integer) record.get("level"));
            chars.add(c);
        }
        return chars;
    }

    @NotNull
    private PreparedStatement getListCharsSqlStatement(@NotNull String email, @NotNull Connection conn) {
        return new Accounts().buildAccountQuery(LIST_CHARS, email, conn);
    }

    final static String GET_ACCOUNT = "SELECT email, password, email_validated, account_locked," +
            " validation_token, token_expiration" +
            " FROM accounts WHERE email=?";

    /**
     * Returns an AccountDetails whose accountExists stays false when no row matches, and only the
     * first row is read. Database errors propagate to the caller.
     */
    public AccountDetails getAccount(String email) throws Exception {
        try(Connection conn = DataSource.getConnection();
            PreparedStatement stmt = conn.prepareStatement(GET_ACCOUNT);) {
            stmt.setString(1, email);
            ResultSet rs = stmt.executeQuery();
            AccountDetails details = new AccountDetails();
            if(!rs.next()) {
                return details;
            }
            details.accountExists = true;
            details.email = rs.getString("email");
            details.password = rs.getString("password");
            details.emailValidated = rs.getBoolean("email_validated");
            details.accountLocked = rs.getBoolean("account_locked");
            details.validationToken = rs.getString("validation_token");

            // Only read the expiration as a timestamp when it is not NULL.
            rs.getObject("token_expiration");
            // wasNull only reports on the column read last, which is why getObject is called
            // first. A NULL expiration stays null, and changePassword then refuses.
            if(!rs.wasNull()) {
                details.tokenExpiration = rs.getTimestamp("token_expiration");
            }

            return details;
        }
    }

    final static String INCREMENT_FAILURES = "UPDATE accounts SET failed_attempts = failed_attempts + 1 WHERE email=?";

    /**
     * Adds one to the counter for the email; a missing row changes nothing, and errors are
     * dropped.
     */
    public void incrementFailedAttempts(String email) {
        try(Connection conn = DataSource.getConnection();
            PreparedStatement stmt = conn.prepareStatement(INCREMENT_FAILURES);) {
            stmt.setString(1, email);
            stmt.executeUpdate();
        }
        catch(Exception x)
        {
            // TODO - log this exception.
        }
    }

    final static String RESET_FAILURES = "UPDATE accounts SET failed_attempts = 0 WHERE email=?";

    /**
     * Sets the counter back to zero; errors are dropped just as in incrementFailedAttempts.
     */
    public void resetFailedAttempts(String email) {
        try(Connection conn = DataSource.getConnection();
            PreparedStatement stmt = conn.prepareStatement(RESET_FAILURES);) {
            stmt.setString(1, email);
            stmt.executeUpdate();
        }
        catch(Exception x)
        {
            // TODO - log this exception.
        }
    }

    /**
     * Parameters: send time in Unix seconds, the new token, its expiration in Unix seconds, and
     * the email.
     */
    final static String AWAIT_PASSWORD =
            "UPDATE accounts" +
            " SET" +
            " email_last_sent=from_unixtime(?)," +
            " validation_token=?," +
            " token_expiration=from_unixtime(?)" +
            " where email=?";

    /**
     * Returns true whenever the update runs, even if no row matched, because the update count is
     * not checked. Example: at nowSeconds 1,000,000 the token expires at 1,086,400.
     */
    public boolean awaitPassword(String email, String token) {
        try(Connection conn = DataSource.getConnection();
            PreparedStatement stmt = conn.prepareStatement(AWAIT_PASSWORD);) {
            long nowSeconds = System.currentTimeMillis() / 1000L;
            stmt.setLong(1, nowSeconds);
            stmt.setString(2, token);

            final long one_day_sec = (24 * 60 * 60);
            stmt.setLong(3, nowSeconds + one_day_sec);
            stmt.setString(4, email);
            stmt.executeUpdate();
            return true;
        }
        catch(Exception x)
        {
            return false;
        }
    }

    /**
     * Succeeds only for an existing account that has both a token and an expiration, and only when
     * now is not after that expiration; since after() is strict, a change at the exact expiry
     * instant still passes. Any exception becomes false.
     */
    public boolean changePassword(String email, String md5Password) {
        try {
            AccountDetails details = getAccount(email);
            if(!details.accountExists || details.validationToken == null || details.tokenExpiration == null) {
                return false;
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            if(now.after(details.tokenExpiration)) {
                return false;
            }
            // This also nulls the token and expiration, so a second call fails the null check
            // above.
            reallyChangePassword(email, md5Password);
            return true;
        }
        catch(Exception x)
        {
            return false;
        }
    }
    final static String CHANGE_PASSWORD =
            "UPDATE accounts" +
            " SET" +
            " password=?," +
            " validation_token=NULL," +
            " token_expiration=NULL" +
            " WHERE email=?";

    /**
     * Exceptions go to changePassword, which turns them into false.
     */
    private void reallyChangePassword(String email, String password) throws Exception {
        try(Connection conn = DataSource.getConnection();
            PreparedStatement stmt = conn.prepareStatement(CHANGE_PASSWORD);) {
            stmt.setString(1, password);
            stmt.setString(2, email);
            stmt.executeUpdate();
        }
    }

    /**
     * Uses the first Deletion whose name matches and stores the whole days between its date and
     * now, rounded down. Example: 36 hours gives 1. If nothing matches, c is left unchanged.
     */
    private void setDaysToDeletion(Character c, @NotNull List<Deletion> dels, String name) {
        for(Deletion d : dels) {
            if(d.name.equals(name)) {
                Date now = new Date();
                long diff = Math.abs(d.date.getTime() - now.getTime());
                long diffDays = diff / (24 * 60 * 60 * 1000); // ms * secs * mins * hours
                c.setDeletion((int)diffDays);
                break;
            }
        }
    }

    /**
     * Returns null on success, or a message: a rejection text, or the driver message if the insert
     * fails. Checks run in order (name, sex, character count), and an exception from
     * countCharacters propagates rather than becoming a message.
     */
    public String createCharacter(@NotNull NewCharacter info) throws Exception {
        String name = info.getName().toLowerCase();
        // Sanity check the name ...
        if(BadNames.reject(name) || isNameTaken(name)) {
            return "Try another name";
        }

        String password = info.getPassword();
        String race = info.getRace();
        String sex = info.getSex();
        // A missing password is stored as an empty string, both in the column and in the XML.
        if(password == null) {
            password = "";
        }

        // Only the exact uppercase codes M, F and N are accepted.
        if(sex == null || (!sex.equals("M") && !sex.equals("F") && !sex.equals("N"))) {
            return "Invalid gender";
        }

        // Lowercased so the count below and the inserted row use the same email value.
        String email = info.getEmail().toLowerCase();

        // Check for too many characters.
        int nchars = countCharacters(email);
        if(nchars >= MAX_CHARS) {
            return "Too many chars";
        }

        String image = info.getImage();

        StringBuilder sb = new StringBuilder(1024);
        String gender = sex.equals("M") ? "male" : (sex.equals("F") ? "female" : "nonbinary");
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        // Today's date in the default time zone, for example 03/07/2024 style month/day/year.
        String birthday = sdf.format(new Date());

        // Spaces in the race become underscores only in the arch path, so "wood elf" gives
        // players/wood_elf while the race attribute below keeps the space.
        sb.append("<arch path='players/").append(escapeXmlAttribute(race.replace(' ', '_'))).append("'>\n");
        sb.append("  <boolean name='brand-new'/>\n");
        // The XML image path has no suffix, unlike the image column bound below.
        sb.append("  <image layer='500' path='players/").append(escapeXmlAttribute(image)).append("' dir='2'/>\n");
        sb.append("  <string name='birthday' value='").append(birthday).append("'/>\n");
        sb.append("  <string name='email' value='").append(escapeXmlAttribute(email)).append("'/>\n");
        sb.append("  <string name='name' value='").append(escapeXmlAttribute(name)).append("'/>\n");
        sb.append("  <string name='password' value='").append(escapeXmlAttribute(password)).append("'/>\n");
        sb.append("  <string name='race' value='").append(escapeXmlAttribute(race)).append("'/>\n");
        sb.append("  <string name='sex' value='").append(gender).append("'/>\n");
        sb.append("</arch>\n");

        long nowSeconds = System.currentTimeMillis() / 1000L;

        try(Connection conn = DataSource.getConnection();
            PreparedStatement s = conn.prepareStatement(INSERT_CHAR);) {
            s.setLong(1, nowSeconds);
            s.setLong(2, nowSeconds);
            s.setString(3, email);
            s.setString(4, "players/" + image + ".S"); // Yes, always .S.
            s.setString(5, name);
            s.setString(6, password);
            s.setString(7, race);
            s.setString(8, sex);
            s.setString(9, sb.toString());
            s.executeUpdate();
        }
        catch(Exception x)
        {
            // The driver's message is handed back as the failure text; callers tell success apart
            // only by a null result.
            return x.getMessage();
        }

        return null; // Success!
    }

    /**
     * Escapes the five XML special characters; the single quote matters because every attribute
     * above is delimited with single quotes. String.valueOf turns null into the text "null".
     * Example: O'Neil & co becomes O&apos;Neil &amp; co.
     */
    private static String escapeXmlAttribute(String value) {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch(ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '\'': out.append("&apos;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    final static String COUNT_CHARS = "SELECT COUNT(name) AS count FROM players WHERE email=?";

    /**
     * True if any row matches the name; on a database error it prints the stack trace and also
     * returns true.
     */
    public boolean isNameTaken(String name) {
        try(Connection conn = DataSource.getConnection();
            PreparedStatement stmt = conn.prepareStatement(NAME_TAKEN);) {
            stmt.setString(1, name);
            ResultSet rs = stmt.executeQuery();
            return rs.next();
        }
        catch(Exception x) {
            x.printStackTrace();
            return true; // Checked and true is the safest value if we got a db exception!
        }
    }

    /**
     * COUNT always yields one row, so the 0 fallback is only a guard; database errors propagate.
     */
    public int countCharacters(String email) throws Exception {
        try (Connection conn = DataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(COUNT_CHARS);) {
            stmt.setString(1, email);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()) {
                return rs.getInt("count");
            }
            return 0;
        }
    }

    public static boolean isProduction() {
        return true;
    }

    /**
     * Parameters: email, password, send time, token, and expiration, all in Unix seconds where
     * times are used. New accounts start unvalidated and unlocked with no failures.
     */
    final static String CREATE_ACCOUNT =
            "INSERT INTO accounts SET" +
            "    email=?," +
            "   password=?," +
            "   email_validated=FALSE," +
            "   email_last_sent=from_unixtime(?)," +
            "   failed_attempts=0," +
            "   account_locked=FALSE," +
            "   validation_token=?," +
            "   token_expiration=from_unixtime(?)";

    /**
     * The token expires one day after creation, as in awaitPassword; any error, whatever its
     * cause, returns false.
     */
    public boolean createNewAccount(CreateAccountRequest request, String token) {
        try(Connection conn = DataSource.getConnection();
            PreparedStatement stmt = conn.prepareStatement(CREATE_ACCOUNT);) {
            stmt.setString(1, request.getEmail());
            stmt.setString(2, request.getPassword());
            long nowSeconds = System.currentTimeMillis() / 1000L;
            stmt.setLong(3, nowSeconds );
            stmt.setString(4,token);
            final long one_day_sec = (24 * 60 * 60);
            stmt.setLong(5,nowSeconds + one_day_sec);
            stmt.executeUpdate();
            return true;
        }
        catch(Exception x) {
            return false;
        }
    }

    /**
     * An unknown token returns false. If activation fails, the account row is deleted, so that
     * email has to register again.
     */
    public boolean confirmEmail(String token) {
        String email = getEmailFromValidationToken(token);
        if(email == null) {
            return false;
        }
        if(activateAccount(email)) {
            return true;
        }
        deleteAccount(email);
        return false;
    }

    final static String EMAIL_FROM_TOKEN = "SELECT email FROM accounts WHERE validation_token=?";
    /**
     * Returns the first matching email, or null both when nothing matches and when the query
     * fails.
     */
    public String getEmailFromValidationToken(String token) {
        try(Connection conn = DataSource.getConnection();
            PreparedStatement stmt = conn.prepareStatement(EMAIL_FROM_TOKEN);) {

            stmt.setString(1, token);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()) {
                return rs.getString("email");
            }
            return null;

        }
        catch(Exception x) {
            return null;
        }
    }

    final static String DELETE_ACCOUNT = "DELETE FROM accounts WHERE email=?";
    /**
     * Errors are ignored; confirmEmail returns false either way.
     */
    private void deleteAccount(String email) {

        try(Connection conn = DataSource.getConnection();
            PreparedStatement stmt = conn.prepareStatement(DELETE_ACCOUNT);) {
            stmt.setString(1, email);
            stmt.executeUpdate();
        }
        catch(Exception x) {
            // NA.
        }

    }

    final static String ACTIVATE_ACCOUNT =
            "UPDATE accounts SET email_validated=1, validation_token=NULL, token_expiration=NULL" +
            " WHERE email=?";
    /**
     * Returns true whenever the update runs. Clearing the token means the same token can no longer
     * be found by getEmailFromValidationToken.
     */
    public boolean activateAccount(String email) {
        try(Connection conn = DataSource.getConnection();
            PreparedStatement stmt = conn.prepareStatement(ACTIVATE_ACCOUNT);) {
            stmt.setString(1, email);
            stmt.executeUpdate();
            return true;
        }
        catch(Exception x)
        {
            return false;
        }
    }

    final static String EMAIL_FROM_USERID = "SELECT email FROM apple_emails WHERE userid=?";

    /**
     * The lookup is delegated to Accounts.getStringForString with the userid as the bound value
     * and email as the column read.
     */
    public String getAppleEmailFromUserId(String userId) {
        return new Accounts().getStringForString(userId, "email", EMAIL_FROM_USERID);
    }

    /**
     * INSERT IGNORE makes MySQL skip a row that would duplicate a key instead of failing, so
     * repeating a call is harmless.
     */
    final static String RECORD_APPLE_EMAIL =
            "INSERT IGNORE INTO apple_emails SET" +
            "    userid=?," +
            "    email=?";

    /**
     * Unlike most methods here, errors propagate to the caller.
     */
    public void recordAppleEmail(String userId, String email) throws Exception {
        try(Connection conn = DataSource.getConnection();
            PreparedStatement stmt = conn.prepareStatement(RECORD_APPLE_EMAIL);) {
            stmt.setString(1, userId);
            stmt.setString(2, email);
            stmt.executeUpdate();
        }
    }

    /**
     * Same INSERT IGNORE pattern as RECORD_APPLE_EMAIL, mapping a steamid to an email.
     */
    final static String LINK_STEAM_ACCOUNT =
            "INSERT IGNORE INTO steam_accounts SET" +
            "    steamid=?," +
            "    email=?";

    public void linkSteamAccount(String steamId, String email) throws Exception {
        try(Connection conn = DataSource.getConnection();
            PreparedStatement stmt = conn.prepareStatement(LINK_STEAM_ACCOUNT);) {
            stmt.setString(1, steamId);
            stmt.setString(2, email);
            stmt.executeUpdate();
        }
    }

    /**
     * Turns each remaining row into a map from column label to value, with SQL NULLs stored as
     * null entries; the cursor is consumed to its end.
     */
    @NotNull
    private List<Map<String,Object>> arrayOfHashForCursor(ResultSet rs) throws SQLException {
        final List<String> columnNames = getColumnNames(rs);

        List<Map<String,Object>> records = new ArrayList<>();
        while(rs.next()) {
            Map<String,Object> row = new HashMap<>();
            for(var key : columnNames) {
                row.put(key, rs.getObject(key));
            }
            records.add(row);
        }
        return records;
    }

    /**
     * Uses labels rather than names so aliases such as AS count become the map keys.
     */
    @NotNull
    private List<String> getColumnNames(@NotNull ResultSet rs) throws SQLException {
        // Get the column names for the result set.
        ResultSetMetaData rmd = rs.getMetaData();
        List<String> columnNames = new ArrayList<>();
        final int colcount = rmd.getColumnCount();
        // JDBC column indexes start at 1, so the loop runs from 1 to the column count inclusive.
        for(int i = 1; i <= colcount; i++) {
            columnNames.add(rmd.getColumnLabel(i));
        }
        return columnNames;
    }

}
