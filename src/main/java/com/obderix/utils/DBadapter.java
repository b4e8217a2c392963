/*
 * Keeps a list of apps (id, name, package name and icon bytes) in a single SQLite table and reads
 * it back into AppInfo objects. A caller builds the adapter with a Context and calls open(), which
 * creates the helper and stores a writable database in mdb. It then uses the delete, insert, count
 * and list methods, and finally calls close(). Every data method goes through mdb, so each one
 * needs open() to have run first.
 */
package com.obderix.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selnelor.multiscreen.protocol.message.AppInfo;

import java.util.ArrayList;

public class DBadapter 
{
    private  static final  String TAG="DBadapter";
    private static final int DBVERSION=1;
    private static final String DBNAME="appInfo";//应用信息
    private static final  String KEY_ID="id";//应用id
    private static final String KEY_NAME="name";//应用名
    private static final  String KEY_PACKNAME="packname";//应用包名
    private static final String KEY_ICON="icon";

    //创建表
    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS appInfo("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    +"name TEXT not null,"
                    + "packname TEXT not null, "
                    + "icon BLOB)";

    private Context mcontext;
    SQLiteDatabase mdb;
    DataHelper dataOperator; //数据库操作类

    public DBadapter(Context iContext)
    {
        this.mcontext=iContext;
    }

    /**
     * onCreate runs the create statement only when the database file is first made. The version
     * passed in is always DBVERSION (1), so onUpgrade has no work to do.
     */
    public class DataHelper extends SQLiteOpenHelper
    {
        public DataHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context,name,factory,version);
        }
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    public void open()
    {
      Log.v(TAG,"create table "+DBNAME);
      // getWritableDatabase creates the file if needed and calls onCreate at that point.
      dataOperator = new DataHelper(mcontext,DBNAME,null, DBVERSION);
      mdb = dataOperator.getWritableDatabase();
    }

    public void delAllExistRecord()
    {
        mdb.delete(DBNAME,null,null);
    }

    public long insertRecord(int index,String name,String pack,byte[] icon)
    {
        Log.v(TAG,"insertRecord to "+DBNAME+": "+index+" "+name+" "+pack);
        ContentValues cv = new ContentValues();
        cv.put(KEY_ID,index);
        cv.put(KEY_NAME,name);
        cv.put(KEY_PACKNAME,pack);
        cv.put(KEY_ICON,icon);
        // Returns the new row id, or -1 when SQLite rejects the row.
        return mdb.insert(DBNAME, null, cv);
    }

    public long getRecordCount()
    {
        Cursor cus=null;
        long num=0;
        // count(*) always returns exactly one row, so moveToFirst always finds a row; an empty
        // table gives 0.
        cus = mdb.rawQuery("select count(*) from "+DBNAME,null);
        cus.moveToFirst();
        num = cus.getLong(0);
        cus.close();
        return num;
    }

   public boolean deleteALL() 
   {
      // Returns true only if at least one row was removed.
      return mdb.delete(DBNAME,null , null) > 0;
   }
   
   /**
    * 获取所有应用信息 并追加到队列中
    */
   public void getAppList(ArrayList<AppInfo> applist)
   {
	   // Columns are read by position 0 to 3, which relies on the create statement's order: id,
	   // name, packname, icon.
	   Cursor cs = mdb.rawQuery("select * from "+DBNAME, null);
       AppInfo item=null;

       // On an empty table moveToFirst is false and nothing is added. Rows are appended, so the
       // caller's list is not cleared first.
       if (cs.moveToFirst())
       {
          do 
          {
        	  item=new AppInfo();
        	  item.setPackageIndex(cs.getInt(0));
        	  item.setAppName(cs.getString(1));
        	  item.setPackageName(cs.getString(2));
        	  item.setPackageIcon(cs.getBlob(3));
        	  applist.add(item);
          } while (cs.moveToNext());
       }
       cs.close();
   }
	
   public void close() 
   {
      // Closing the helper closes mdb too; call open() again before any further use.
      dataOperator.close();
   }

}
