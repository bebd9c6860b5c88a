/*
 * Holds the SQLite schema as string constants, with the database name, the version and one nested
 * helper per table (message threads and messages). Each helper maps a model object to
 * ContentValues by column name for writing, and rebuilds the object from a cursor row by column
 * position. Readers therefore depend on the cursor returning columns in exactly the order of that
 * helper's ALL_COLUMNS array.
 */
package net.valrivio.sail.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class Database {
	
	public static final String DB_NAME = "sail.db";
	public static final int DB_VERSION = 11;
	
	public static class MessageThreadDB implements BaseColumns{

		public static final String TABLE_NAME = "messagethread";

		public static final String THREAD_ID = "thread_id";
		
		public static final String LAST_MESSAGE = "last_message";
		
		public static final String TO_ID = "to_id";
		
		public static final String CATEGORY_ID = "category_id";
		
		public static final String C2DM = "c2dm";
		
		public static final String LAST_TIME = "last_time";
		
		public static final String IS_MAN = "is_man";
		
		public static final String LOCALE = "locale";
		
		public static final String LAST_TYPE = "last_type";
		
		public static final String TITLE = "title";
		
		public static final String IS_PROTECTED = "is_protected";

		public static final String IS_TO_BITS = "is_to_bits";
		
		public static final String SHIP_TYPE = "ship_type";
		
		public static final String ME_READ_TIME = "me_read_time";
		
		public static final String OTHER_READ_TIME = "other_read_time";
	
		/**
		 * The order here fixes the cursor positions that getMessageThread reads: thread_id is 0,
		 * C2DM is 4 and _ID is last at 15.
		 */
		public static final String ALL_COLUMNS[] = {THREAD_ID, LAST_MESSAGE, TO_ID,
			CATEGORY_ID, C2DM, LAST_TIME, IS_MAN, LOCALE, LAST_TYPE, TITLE, IS_PROTECTED, IS_TO_BITS,  SHIP_TYPE, ME_READ_TIME, OTHER_READ_TIME, _ID};
		
		/**
		 * UNIQUE(thread_id) allows at most one row per thread id, so a second insert with the same
		 * id hits SQLite's conflict handling.
		 */
		public static final String CREATE_QUERY =  
				"CREATE TABLE "+ TABLE_NAME + " ( _id INTEGER PRIMARY KEY" +
																" AUTOINCREMENT, thread_id INTEGER" +
																", last_message TEXT, to_id INTEGER" +
																", category_id INTEGER, c2dm TEXT" +
																", last_time INTEGER, is_man INTEGER, locale TEXT, last_type INTEGER, title TEXT, is_protected INTEGER, " +
																"is_to_bits INTEGER, " +																
																"ship_type INTEGER, " +
																"me_read_time INTEGER, other_read_time INTEGER, " +
																"UNIQUE("+THREAD_ID+"));";

		/**
		 * _ID is left out so that SQLite's autoincrement assigns it, booleans are stored as 1 or
		 * 0, and the C2DM column is not set here.
		 */
		public static ContentValues getContentValues(MessageThread mt){
			ContentValues r = new ContentValues();
			r.put(THREAD_ID, mt.thread_id);
			r.put(LAST_MESSAGE, mt.last_message);
			r.put(TO_ID, mt.to_id);
			r.put(CATEGORY_ID, mt.category_id);
			r.put(LAST_TIME, mt.last_time);
			r.put(IS_MAN, mt.is_man?1:0);
			r.put(LOCALE, mt.locale);
			r.put(LAST_TYPE, mt.last_type);
			r.put(TITLE, mt.title);
			r.put(IS_PROTECTED, mt.is_protected?1:0);
			r.put(IS_TO_BITS, mt.is_to_bits);
			r.put(SHIP_TYPE, mt.ship_type);
			r.put(ME_READ_TIME, mt.me_read_time);
			r.put(OTHER_READ_TIME, mt.other_read_time);
			return r;
		}
		
		/**
		 * Reads by position, so a null column leaves the field at its default. Booleans are true
		 * only when the stored value is exactly 1, and position 4 is not read.
		 */
		public static MessageThread getMessageThread(Cursor c){
			MessageThread o = new MessageThread();
			if(!c.isNull(0)) o.thread_id = c.getLong(0);
			if(!c.isNull(1)) o.last_message = c.getString(1);
			if(!c.isNull(2)) o.to_id = c.getLong(2);
			if(!c.isNull(3)) o.category_id = c.getInt(3);
			if(!c.isNull(5)) o.last_time = c.getLong(5);
			if(!c.isNull(6)) o.is_man = c.getInt(6)==1;
			if(!c.isNull(7)) o.locale = c.getString(7);
			if(!c.isNull(8)) o.last_type = c.getInt(8);
			if(!c.isNull(9)) o.title = c.getString(9);
			if(!c.isNull(10)) o.is_protected = c.getInt(10)==1;
			if(!c.isNull(11)) o.is_to_bits = c.getInt(11);
			if(!c.isNull(12)) o.ship_type = c.getInt(12);
			if(!c.isNull(13)) o.me_read_time = c.getLong(13);
			if(!c.isNull(14)) o.other_read_time = c.getLong(14);
			return o;
		}
	}
	
	public static class MessageDB implements BaseColumns{
		
		public static final String TABLE_NAME = "message";

		public static final String THREAD_ID = "thread_id";
		
		public static final String MESSAGE = "message";
		
		public static final String TRANSLATED = "translated";
		
		public static final String WRITER_ID = "writer_id";
		
		public static final String IS_MAN = "is_man";
		
		public static final String IS_READ = "is_read";
		
		public static final String LOCALE = "locale";
		
		public static final String CREATION_TIME = "creation_time";
	
		/**
		 * Positions used by getMessage run from thread_id at 0 to creation_time at 7, with _ID at
		 * 8.
		 */
		public static final String ALL_COLUMNS[]  = {THREAD_ID, MESSAGE, TRANSLATED,
			WRITER_ID, IS_MAN, IS_READ, LOCALE, CREATION_TIME, _ID};
		
		/**
		 * No unique constraint here, so the table itself does not stop repeated messages; the
		 * exporters skip back-to-back rows that share a creation time.
		 */
		public static final String CREATE_QUERY =  
				"CREATE TABLE "+ TABLE_NAME + " ( _id INTEGER PRIMARY KEY" +
																" AUTOINCREMENT, thread_id INTEGER" +
																", message TEXT, translated TEXT" +
																", writer_id INTEGER, is_man INTEGER" +
																", is_read INTEGER, locale TEXT, creation_time INTEGER)";

		// getContentValues
		public static ContentValues getContentValues(Message m){
			// Every field except _id is written by column name, and is_man and is_read become 1 or
			// 0.
			ContentValues r = new ContentValues();
			r.put(THREAD_ID, m.thread_id);
			r.put(MESSAGE, m.message);
			r.put(TRANSLATED, m.translated);
			r.put(WRITER_ID, m.writer_id);
			r.put(IS_MAN, m.is_man?1:0);
			r.put(IS_READ, m.is_read?1:0);
			r.put(LOCALE, m.locale);
			r.put(CREATION_TIME, m.creation_time);
			return r;
		}
		/**
		 * 이와 같이 Message 를 생성 합니다. 
		 */
		public static Message getMessage(Cursor c){
			// Reads the nine columns by position, including _id at 8, so the cursor must follow
			// the ALL_COLUMNS order. A null column leaves the field unset.
			Message o = new Message();
			if(!c.isNull(0)) o.thread_id = c.getLong(0);
			if(!c.isNull(1)) o.message = c.getString(1);
			if(!c.isNull(2)) o.translated = c.getString(2);
			if(!c.isNull(3)) o.writer_id = c.getLong(3);
			if(!c.isNull(4)) o.is_man = c.getInt(4)==1;
			if(!c.isNull(5)) o.is_read = c.getInt(5)==1;
			if(!c.isNull(6)) o.locale = c.getString(6);
			if(!c.isNull(7)) o.creation_time = c.getLong(7);
			if(!c.isNull(8)) o._id = c.getLong(8);
			return o;
		}
	}
	
}
