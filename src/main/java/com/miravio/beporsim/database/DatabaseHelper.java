/*
 * Stores the app's matches, packages and settings in a local SQLite database and turns rows into
 * MatchItem, PackageItem and Setting objects and back. Every public method opens its own
 * connection through SQLiteOpenHelper and closes it before returning, so no connection is shared
 * between calls. Readers look up columns by the names in the static column arrays and parse
 * numeric columns from strings with Integer.parseInt. Single-row lookups turn any exception into a
 * null result. Writers fill ContentValues from the same arrays, and match and package writers
 * leave out index 0 so that SQLite assigns the local id. The question and answer tables are only
 * created, counted and cleared here.
 */
package com.miravio.beporsim.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.miravio.beporsim.model.MatchItem;
import com.miravio.beporsim.model.PackageItem;
import com.miravio.beporsim.model.Setting;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 5;

    // Database Name
    private static final String DATABASE_NAME = "beporsim";

    /**
     * Index order matters: addPackage and updatePackage write by position 1 to 11, and the readers
     * pick column names by position, so a new column must be appended at the end and matched in
     * onCreate, in the onUpgrade rebuild and in every mapper below.
     */
    private static final String[] packageColumns = { "id", "sid", "type", "name", "description",
            "point", "status", "questions", "u_status", "image", "icon", "mini" };

    private static final String[] questionColumns = { "id", "sid", "package_id", "time" };

    private static final String[] answerColumns = {"id", "sid", "question_id", "answer" };

    /**
     * Same positional contract as packageColumns. Index 0 is the local id, which is never written,
     * and the mappers use positions 1 to 18 for both writing and reading, so reordering entries
     * would swap fields silently.
     */
    private static final String[] matchColumns = { "id", "sid", "name", "description", "image",
            "prize", "point", "winner_list_json_array", "start", "end", "date_start", "date_end", "status", "u_status",
            "participants", "dstart", "dend", "ttime", "tdate", "video" };

    /**
     * getSettingById reads columns by position 0, 1 and 2, which relies on this exact order.
     */
    private static final String[] settingColumns = { "id", "name", "value" };

    private Context context;

    /**
     * The helper opens nothing here. onCreate or onUpgrade runs on the first getReadableDatabase
     * or getWritableDatabase call, and the null factory gives the default cursors.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet, so a fresh install gets version 5 directly.
        // The package definition must stay identical to the one rebuilt in onUpgrade, or fresh and
        // upgraded installs will differ.
        db.execSQL("CREATE TABLE package(id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER,type INTEGER,name TEXT,description TEXT,point INTEGER,status INTEGER,questions INTEGER,u_status INTEGER,image TEXT,icon TEXT,mini INTEGER)");
        db.execSQL("CREATE TABLE question(id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER,package_id INTEGER,time TEXT)");
        db.execSQL("CREATE TABLE answer(id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER,question_id INTEGER,answer TEXT)");
        db.execSQL("CREATE TABLE match(id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER,name TEXT,description TEXT,image TEXT,prize TEXT,point INTEGER,winner_list_json_array TEXT,start TEXT,end TEXT,date_start TEXT,date_end TEXT,status INTEGER,u_status INTEGER,participants INTEGER,dstart TEXT,dend TEXT,ttime TEXT,tdate TEXT,video TEXT)");
        // Settings uses a plain INTEGER PRIMARY KEY without AUTOINCREMENT, because addSetting
        // supplies the id itself.
        db.execSQL("CREATE TABLE settings(id INTEGER PRIMARY KEY,name TEXT,value TEXT)");
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is lower than DATABASE_VERSION, inside
     * its own transaction. Each case brings the schema from that version up to 5.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("onUpgrade", "Database Version: OLD: " + oldVersion + " = NEW: " + newVersion);
        // Cases fall through on purpose: older versions run every later step too
        switch(oldVersion){
            // From version 1, the icon column is added, then the video column, then the package
            // table is rebuilt. Rows in match survive, and rows in package do not.
            case 1:
                db.execSQL("ALTER TABLE package ADD COLUMN icon TEXT");
            // From version 2, only match gains video before the package rebuild. For example, an
            // upgrade from 2 to 5 runs two statements here and then two more in the shared
            // rebuild.
            case 2:
                db.execSQL("ALTER TABLE match ADD COLUMN video TEXT");
            // Versions 3 and 4 share one path: the package table is rebuilt with no change to
            // match.
            case 4:
            case 3:
                // Dropping the table discards every stored package row. After an upgrade the
                // package table is empty until packages are added again.
                db.execSQL("DROP TABLE IF EXISTS package");
                db.execSQL("CREATE TABLE package(id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER,type INTEGER,name TEXT,description TEXT,point INTEGER,status INTEGER,questions INTEGER,u_status INTEGER,image TEXT,icon TEXT,mini INTEGER)");
                break;
        }
    }

    // ------------------------ "match" table methods ----------------//

    /**
     * Create Match
     */
    public void addMatch(MatchItem matchItem) {
        // Inserts one match and leaves its local id to AUTOINCREMENT. Only the sid to tdate
        // positions of matchColumns are filled, and anything not put stays NULL.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(matchColumns[1], matchItem.getSid());
        values.put(matchColumns[2], matchItem.getName());
        values.put(matchColumns[3], matchItem.getDescription());
        values.put(matchColumns[4], matchItem.getImage());
        values.put(matchColumns[5], matchItem.getPrize());
        values.put(matchColumns[6], matchItem.getPoint());
        values.put(matchColumns[7], matchItem.getWinnerListJson());
        values.put(matchColumns[8], matchItem.getStart());
        values.put(matchColumns[9], matchItem.getEnd());
        values.put(matchColumns[10], matchItem.getDateStart());
        values.put(matchColumns[11], matchItem.getDateEnd());
        values.put(matchColumns[12], matchItem.getStatus());
        values.put(matchColumns[13], matchItem.getUStatus());
        values.put(matchColumns[14], matchItem.getParticipants());
        values.put(matchColumns[15], matchItem.getDstart());
        values.put(matchColumns[16], matchItem.getDend());
        values.put(matchColumns[17], matchItem.getTtime());
        values.put(matchColumns[18], matchItem.getTdate());

        Log.d("addMatch()", matchItem.toString());

        // sid has no UNIQUE constraint, so calling this twice with the same sid stores two rows.
        // getMatchBySid then returns whichever row the query yields first.
        db.insert("match", null, values);
        db.close();
    }

    /**
     * Getting single match
     */
    public MatchItem getMatchBySid(int sid) {
        // Returns the match with this server id, or null. When there is no row, moveToFirst leaves
        // the cursor past the end and the first getString throws. A NULL numeric column makes
        // Integer.parseInt throw. The catch turns both cases into null.
        MatchItem matchItem;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();

            cursor = db.query("match", matchColumns,
                    "sid=?", new String[]{String.valueOf(sid)}, null, null, null, null);
            // The result of moveToFirst is ignored. An empty result is detected only through the
            // exception thrown by the reads below.
            if (cursor != null)
                cursor.moveToFirst();

            matchItem = new MatchItem();
            // Numeric columns are read as strings and parsed, so a stored NULL in id, sid, point,
            // status, u_status or participants ends the lookup with null instead of a default of
            // 0.
            matchItem.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(matchColumns[0]))));
            matchItem.setSid(Integer.parseInt(cursor.getString(cursor.getColumnIndex(matchColumns[1]))));
            matchItem.setName(cursor.getString(cursor.getColumnIndex(matchColumns[2])));
            matchItem.setDescription(cursor.getString(cursor.getColumnIndex(matchColumns[3])));
            matchItem.setImage(cursor.getString(cursor.getColumnIndex(matchColumns[4])));
            matchItem.setPrize(cursor.getString(cursor.getColumnIndex(matchColumns[5])));
            matchItem.setPoint(Integer.parseInt(cursor.getString(cursor.getColumnIndex(matchColumns[6]))));
            matchItem.setWinnerListJson(cursor.getString(cursor.getColumnIndex(matchColumns[7])));
            matchItem.setStart(cursor.getString(cursor.getColumnIndex(matchColumns[8])));
            matchItem.setEnd(cursor.getString(cursor.getColumnIndex(matchColumns[9])));
            matchItem.setDateStart(cursor.getString(cursor.getColumnIndex(matchColumns[10])));
            matchItem.setDateEnd(cursor.getString(cursor.getColumnIndex(matchColumns[11])));
            matchItem.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(matchColumns[12]))));
            matchItem.setUStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(matchColumns[13]))));
            matchItem.setParticipants(Integer.parseInt(cursor.getString(cursor.getColumnIndex(matchColumns[14]))));
            matchItem.setDstart(cursor.getString(cursor.getColumnIndex(matchColumns[15])));
            matchItem.setDend(cursor.getString(cursor.getColumnIndex(matchColumns[16])));
            matchItem.setTtime(cursor.getString(cursor.getColumnIndex(matchColumns[17])));
            matchItem.setTdate(cursor.getString(cursor.getColumnIndex(matchColumns[18])));

            Log.d("getMatchBySid()", matchItem.toString());

            // Both the success path and the catch close the cursor and the connection, so callers
            // never receive an open handle.
            cursor.close();
            db.close();
            return matchItem;
        }catch (Exception e){
            // The exception itself is not logged, only the marker, and the method returns null for
            // every kind of failure.
            Log.d("getMatchBySid()", "EXCEPTION");
            if (cursor != null) cursor.close();
            if (db != null) db.close();
            return null;
        }
    }

    /**
     * Getting all match
     * */
    public List<MatchItem> getAllMatches() {

        // Returns every match in query order with no sorting. An empty table gives an empty list.
        // Unlike getMatchBySid this has no catch, so a NULL numeric column throws to the caller.
        Log.d("", "Reading all Matches...");

        List<MatchItem> matchItems = new ArrayList<MatchItem>();
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT  * FROM match";

        // SELECT * returns every column in table order, which is why the mapping below finds
        // columns by name with getColumnIndex rather than by position.
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Collecting data from database
        if (cursor.moveToFirst()) {
            // This runs once per row. moveToNext returns false after the last row, which ends the
            // loop.
            do {
                MatchItem matchItem = new MatchItem();

                // The same column mapping as getMatchBySid. Keep the two in step when a column
                // changes.
                matchItem.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(matchColumns[0]))));
                matchItem.setSid(Integer.parseInt(cursor.getString(cursor.getColumnIndex(matchColumns[1]))));
                matchItem.setName(cursor.getString(cursor.getColumnIndex(matchColumns[2])));
                matchItem.setDescription(cursor.getString(cursor.getColumnIndex(matchColumns[3])));
                matchItem.setImage(cursor.getString(cursor.getColumnIndex(matchColumns[4])));
                matchItem.setPrize(cursor.getString(cursor.getColumnIndex(matchColumns[5])));
                matchItem.setPoint(Integer.parseInt(cursor.getString(cursor.getColumnIndex(matchColumns[6]))));
                matchItem.setWinnerListJson(cursor.getString(cursor.getColumnIndex(matchColumns[7])));
                matchItem.setStart(cursor.getString(cursor.getColumnIndex(matchColumns[8])));
                matchItem.setEnd(cursor.getString(cursor.getColumnIndex(matchColumns[9])));
                matchItem.setDateStart(cursor.getString(cursor.getColumnIndex(matchColumns[10])));
                matchItem.setDateEnd(cursor.getString(cursor.getColumnIndex(matchColumns[11])));
                matchItem.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(matchColumns[12]))));
                matchItem.setUStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(matchColumns[13]))));
                matchItem.setParticipants(Integer.parseInt(cursor.getString(cursor.getColumnIndex(matchColumns[14]))));
                matchItem.setDstart(cursor.getString(cursor.getColumnIndex(matchColumns[15])));
                matchItem.setDend(cursor.getString(cursor.getColumnIndex(matchColumns[16])));
                matchItem.setTtime(cursor.getString(cursor.getColumnIndex(matchColumns[17])));
                matchItem.setTdate(cursor.getString(cursor.getColumnIndex(matchColumns[18])));

                // Adding match to list
                matchItems.add(matchItem);

                Log.d("getAllMatch()", matchItem.toString());
            } while (cursor.moveToNext());
        }

        // The cursor is closed before the connection that produced it.
        cursor.close();
        db.close();

        // return match list
        return matchItems;
    }

    /**
     * updating single match
     */
    public int updateMatch(MatchItem matchItem) {
        // Overwrites every mapped column of the row whose local id equals matchItem.getId(). The
        // row is chosen by id, not by sid. The return value is the number of rows changed: 0 when
        // no row has that id, otherwise 1, since id is the primary key.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(matchColumns[1], matchItem.getSid());
        values.put(matchColumns[2], matchItem.getName());
        values.put(matchColumns[3], matchItem.getDescription());
        values.put(matchColumns[4], matchItem.getImage());
        values.put(matchColumns[5], matchItem.getPrize());
        values.put(matchColumns[6], matchItem.getPoint());
        values.put(matchColumns[7], matchItem.getWinnerListJson());
        values.put(matchColumns[8], matchItem.getStart());
        values.put(matchColumns[9], matchItem.getEnd());
        values.put(matchColumns[10], matchItem.getDateStart());
        values.put(matchColumns[11], matchItem.getDateEnd());
        values.put(matchColumns[12], matchItem.getStatus());
        values.put(matchColumns[13], matchItem.getUStatus());
        values.put(matchColumns[14], matchItem.getParticipants());
        values.put(matchColumns[15], matchItem.getDstart());
        values.put(matchColumns[16], matchItem.getDend());
        values.put(matchColumns[17], matchItem.getTtime());
        values.put(matchColumns[18], matchItem.getTdate());

        Log.d("updateMatch()", matchItem.toString());

        // updating row
        int update = db.update("match", values, matchColumns[0] + " =?",
                new String[]{String.valueOf(matchItem.getId())});

        // The update count is kept in a local first so that it can be returned after the
        // connection is closed.
        db.close();
        return update;
    }

    /**
     * Counts rows by fetching the whole table and taking the cursor's row count, so the cost grows
     * with the table. An empty table gives 0.
     */
    public int countMatches() {
        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "SELECT  * FROM match";
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        // return count
        return count;
    }

    // ------------------------ "package" table methods ----------------//

    /**
     * Create package
     */
    public void addPackage(PackageItem packageItem) {
        // Inserts one package and leaves the local id to AUTOINCREMENT. Positions 1 to 11 cover
        // every other column of the package table.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(packageColumns[1], packageItem.getSid());
        values.put(packageColumns[2], packageItem.getType());
        values.put(packageColumns[3], packageItem.getName());
        values.put(packageColumns[4], packageItem.getDescription());
        values.put(packageColumns[5], packageItem.getPoint());
        values.put(packageColumns[6], packageItem.getStatus());
        values.put(packageColumns[7], packageItem.getQuestions());
        values.put(packageColumns[8], packageItem.getUStatus());
        values.put(packageColumns[9], packageItem.getImage());
        values.put(packageColumns[10], packageItem.getIcon());
        values.put(packageColumns[11], packageItem.getMini());

        Log.d("addPackage()", packageItem.toString());

        // As with matches, nothing prevents two rows with the same sid.
        db.insert("package", null, values);
        db.close();
    }

    /**
     * Getting single package
     */
    public PackageItem getPackageBySid(int sid) {
        // Works like getMatchBySid. A missing sid, a NULL in any of type, point, status,
        // questions, u_status or mini, or any other failure returns null.
        PackageItem packageItem;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();

            cursor = db.query("package", packageColumns,
                    "sid=?", new String[]{String.valueOf(sid)}, null, null, null, null);
            // As in getMatchBySid, an empty result shows up only as the exception from the first
            // read.
            if (cursor != null)
                cursor.moveToFirst();

            packageItem = new PackageItem();
            packageItem.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[0]))));
            packageItem.setSid(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[1]))));
            packageItem.setType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[2]))));
            packageItem.setName(cursor.getString(cursor.getColumnIndex(packageColumns[3])));
            packageItem.setDescription(cursor.getString(cursor.getColumnIndex(packageColumns[4])));
            packageItem.setPoint(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[5]))));
            packageItem.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[6]))));
            packageItem.setQuestions(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[7]))));
            packageItem.setUStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[8]))));
            packageItem.setImage(cursor.getString(cursor.getColumnIndex(packageColumns[9])));
            packageItem.setIcon(cursor.getString(cursor.getColumnIndex(packageColumns[10])));
            // mini is parsed like the other integer columns, so a NULL stored there also makes the
            // whole lookup return null.
            packageItem.setMini(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[11]))));

            Log.d("getPackageBySid()", packageItem.toString());

            cursor.close();
            db.close();
            return packageItem;
        }catch (Exception e) {
            // The catch closes whatever was opened before the failure. Either handle may still be
            // null if opening the database failed.
            Log.d("getPackageBySid()", "EXCEPTION");
            if (cursor != null) cursor.close();
            if (db != null) db.close();
            return null;
        }
    }

    /**
     * Getting all enabled packages
     * */
    public List<PackageItem> getAllEnabledPackages() {

        // Returns packages whose status is 1, newest local id first. With no such row the list is
        // empty, and a NULL numeric column throws to the caller.
        Log.d("", "Reading all Enabled packages...");

        List<PackageItem> packageList = new ArrayList<PackageItem>();
        // Only status is filtered here; u_status and type are not, so answered and unanswered
        // enabled packages both appear.
        String selectQuery = "SELECT  * FROM package WHERE status = 1 order by id desc";

        SQLiteDatabase db = this.getWritableDatabase();
        // The query has no parameters because its filter values are fixed in the string.
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                PackageItem packageItem = new PackageItem();

                packageItem.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[0]))));
                packageItem.setSid(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[1]))));
                packageItem.setType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[2]))));
                packageItem.setName(cursor.getString(cursor.getColumnIndex(packageColumns[3])));
                packageItem.setDescription(cursor.getString(cursor.getColumnIndex(packageColumns[4])));
                packageItem.setPoint(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[5]))));
                packageItem.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[6]))));
                packageItem.setQuestions(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[7]))));
                packageItem.setUStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[8]))));
                packageItem.setImage(cursor.getString(cursor.getColumnIndex(packageColumns[9])));
                packageItem.setIcon(cursor.getString(cursor.getColumnIndex(packageColumns[10])));
                packageItem.setMini(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[11]))));

                packageList.add(packageItem);
                Log.d("getAllEnablePackages()", packageItem.toString());
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        // return package list
        return packageList;
    }

    /**
     * Getting Answered packages
     * */
    public List<PackageItem> getAnsweredPackages() {

        // Returns packages whose u_status is 1, newest local id first, whatever their status. A
        // package with status 0 therefore still appears here.
        Log.d("", "Reading all Answered packages...");

        List<PackageItem> packageList = new ArrayList<PackageItem>();
        // For example, rows with id 3 and id 8, both with u_status 1, come back as 8 and then 3.
        String selectQuery = "SELECT  * FROM package WHERE u_status = 1 order by id desc";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                PackageItem packageItem = new PackageItem();

                packageItem.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[0]))));
                packageItem.setSid(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[1]))));
                packageItem.setType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[2]))));
                packageItem.setName(cursor.getString(cursor.getColumnIndex(packageColumns[3])));
                packageItem.setDescription(cursor.getString(cursor.getColumnIndex(packageColumns[4])));
                packageItem.setPoint(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[5]))));
                packageItem.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[6]))));
                packageItem.setQuestions(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[7]))));
                packageItem.setUStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[8]))));
                packageItem.setImage(cursor.getString(cursor.getColumnIndex(packageColumns[9])));
                packageItem.setIcon(cursor.getString(cursor.getColumnIndex(packageColumns[10])));
                packageItem.setMini(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[11]))));

                packageList.add(packageItem);
                Log.d("getAllAnsweredPackages", packageItem.toString());
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        // return package list
        return packageList;
    }

    /**
     * Getting UnAnswered packages
     * */
    public List<PackageItem> getUnansweredPackages() {
        // Returns packages with u_status 0 that also have status 1, newest local id first.
        // Disabled packages are left out, which differs from getAnsweredPackages.
        Log.d("", "Reading all UnAnswered packages...");

        List<PackageItem> packageList = new ArrayList<PackageItem>();
        // This filter is the same as the one in isUnansweredPackagesEmpty without the type
        // condition, so a package of type 2 can appear here while that method still reports empty.
        String selectQuery = "SELECT  * FROM package WHERE u_status = 0 and status = 1 order by id desc";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                PackageItem packageItem = new PackageItem();

                packageItem.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[0]))));
                packageItem.setSid(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[1]))));
                packageItem.setType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[2]))));
                packageItem.setName(cursor.getString(cursor.getColumnIndex(packageColumns[3])));
                packageItem.setDescription(cursor.getString(cursor.getColumnIndex(packageColumns[4])));
                packageItem.setPoint(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[5]))));
                packageItem.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[6]))));
                packageItem.setQuestions(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[7]))));
                packageItem.setUStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[8]))));
                packageItem.setImage(cursor.getString(cursor.getColumnIndex(packageColumns[9])));
                packageItem.setIcon(cursor.getString(cursor.getColumnIndex(packageColumns[10])));
                packageItem.setMini(Integer.parseInt(cursor.getString(cursor.getColumnIndex(packageColumns[11]))));

                packageList.add(packageItem);
                Log.d("getAllUnAnsweredPackage", packageItem.toString());
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        // return package list
        return packageList;
    }

    /**
     * Checks whether there is no enabled, unanswered package of type 1
     * */
    public boolean isUnansweredPackagesEmpty(){
        // Returns true when no package has status 1, u_status 0 and type 1. The answer comes from
        // the row count alone, so the ordering clause does not affect it.
        String selectQuery = "SELECT  * FROM package WHERE status = 1 and u_status = 0 and type = 1 order by id desc";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // getCount does not depend on the cursor position, so this move has no effect on the
        // result.
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        db.close();
        // getCount is never negative, so this is true exactly when the count is 0.
        return count <= 0;
    }
    /**
     * updating single package
     */
    public int updatePackage(PackageItem packageItem) {
        // Overwrites all columns except id on the row whose local id equals packageItem.getId().
        // It returns 0 when no such row exists and 1 otherwise.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(packageColumns[1], packageItem.getSid());
        values.put(packageColumns[2], packageItem.getType());
        values.put(packageColumns[3], packageItem.getName());
        values.put(packageColumns[4], packageItem.getDescription());
        values.put(packageColumns[5], packageItem.getPoint());
        values.put(packageColumns[6], packageItem.getStatus());
        values.put(packageColumns[7], packageItem.getQuestions());
        values.put(packageColumns[8], packageItem.getUStatus());
        values.put(packageColumns[9], packageItem.getImage());
        values.put(packageColumns[10], packageItem.getIcon());
        values.put(packageColumns[11], packageItem.getMini());

        Log.d("updatePackage()", packageItem.toString());

        // updating row
        int update = db.update("package", values, packageColumns[0] + " =?",
                new String[] { String.valueOf(packageItem.getId()) });

        // The update count is returned after closing, as in updateMatch.
        db.close();
        return update;
    }

    /**
     * Deleting all packages
     */
    public void deleteAllPackages() {
        // Removes every row but keeps the table. AUTOINCREMENT does not reuse ids after a DELETE,
        // so packages added afterwards get ids above the highest one used before.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM package");
        db.close();
    }

    /**
     * delete all tables
     */
    public void deleteAllTables(){
        // Empties all five tables and leaves their schemas in place, then logs each table's count
        // as a check.
        SQLiteDatabase db = this.getWritableDatabase();
        // Each DELETE runs as its own statement with no surrounding transaction, so a failure
        // partway leaves the earlier tables already empty.
        db.execSQL("DELETE FROM match");
        db.execSQL("DELETE FROM answer");
        db.execSQL("DELETE FROM question");
        db.execSQL("DELETE FROM package");
        db.execSQL("DELETE FROM settings");
        // The connection is closed before the count calls, because each count method opens and
        // closes a connection of its own.
        db.close();

        // Each count re-reads its table, so these log lines should all report 0 when the deletes
        // succeeded.
        Log.d("deleteAllTables", "Matches Count = " + countMatches());
        Log.d("deleteAllTables", "Answers Count = " + countAnswers());
        Log.d("deleteAllTables", "Questions Count = " + countQuestions());
        Log.d("deleteAllTables", "Packages Count = " + countPackages());
        Log.d("deleteAllTables", "Setting Count = " + countSettings());
    }

    /**
     * Counts every package row whatever its status, u_status or type, by fetching the table and
     * taking the row count.
     */
    public int countPackages() {
        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "SELECT  * FROM package";
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        // return count
        return count;
    }

    // ------------------------ "settings" table methods ----------------//

    /**
     * Create Setting
     */
    public void addSetting(Setting setting) {
        // Unlike the other add methods, this supplies the id itself. A second add with an id that
        // already exists breaks the primary key, and SQLiteDatabase.insert reports that by
        // returning -1 rather than throwing, so the stored row stays as it was. Use updateSetting
        // to change it.
        Log.d("addSetting()", setting.toString());
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The id is written explicitly, which is why the settings table has no AUTOINCREMENT.
        values.put(settingColumns[0], setting.getId());
        values.put(settingColumns[1], setting.getName());
        values.put(settingColumns[2], setting.getValue());

        // Inserting Row
        db.insert("settings", null, values);
        db.close(); // Closing database connection
    }

    /**
     * Getting single setting
     */
    public Setting getSettingById(int id) {
        // Returns the setting with this id, or null when no row matches or any read fails. The
        // lookup uses the same empty-cursor exception path as getMatchBySid.
        Setting setting;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();

            cursor = db.query("settings", settingColumns,
                    "id=?", new String[]{String.valueOf(id)}, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();

            // Reads by position. This works because the query's projection is settingColumns, so
            // positions 0, 1 and 2 are id, name and value. A NULL id would make parseInt throw and
            // the method return null.
            setting = new Setting(Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1), cursor.getString(2));

            Log.d("getSettingById()", setting.toString());

            cursor.close();
            db.close();
            return setting;
        }catch (Exception e) {
            // Any failure, including a missing row, ends up here and produces null.
            Log.d("getSettingById()", "EXCEPTION");
            if (cursor != null) cursor.close();
            if (db != null) db.close();
            return null;
        }
    }

    /**
     * Deleting single setting
     */
    public void deleteSetting(int id) {
        // The lookup opens and closes its own connection before this method opens another. A null
        // result means there is nothing to delete.
        Setting setting = getSettingById(id);
        // Nothing to delete when no setting has this id
        if (setting == null)
            return;
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("deleteSetting()", setting.toString());
        // The key comes from the row that was read back, which equals the argument because the
        // lookup matched on id.
        db.delete("settings", "id=?", new String[]{String.valueOf(setting.getId())});
        db.close();
    }

    /**
     * Counts all settings rows, using the same fetch-and-count approach as the other count
     * methods.
     */
    public int countSettings() {
        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "SELECT  * FROM settings";
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        // return count
        return count;
    }

    /**
     * update single setting
     */
    public int updateSetting(Setting setting) {
        // Changes name and value on the row whose id equals setting.getId(). It returns 0 when no
        // such row exists, in which case the setting has to be created with addSetting first.
        Log.d("updateSetting()", setting.toString());
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The id is used only in the WHERE clause and is never put into the values, so a setting's
        // id cannot change here.
        values.put(settingColumns[1], setting.getName());
        values.put(settingColumns[2], setting.getValue());

        // updating row
        int update = db.update("settings", values, settingColumns[0] + " =?",
                new String[] { String.valueOf(setting.getId()) });

        db.close();
        return update;
    }

    // ------------------------ "question" table methods ----------------//

    public int countQuestions() {
        // The question table has no insert or read methods in this class. It is only created,
        // counted here and cleared by deleteAllTables.
        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "SELECT  * FROM question";
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        // return count
        return count;
    }

    // ------------------------ "answer" table methods ----------------//

    public int countAnswers() {
        // Counts answer rows in the same way. deleteAllTables uses this to log that the table is
        // empty.
        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "SELECT  * FROM answer";
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        // return count
        return count;
    }
}
