/*
 * SQLite helper for campapp.db. onCreate runs only when the file is new and builds the permanent
 * tables aree, comuni and preferiti. onOpen runs when a connection opens and creates four TEMP
 * tables. dt_tmp and dr_tmp hold distances keyed by structure id, and aree_online and
 * comuni_online hold downloaded rows. The F_ constants name the columns that queries in other
 * activities build into their SQL, so renaming one changes every query that uses it.
 */
package it.sysaza.infocamp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper 
{
	private String msgAggiornamento 	= null;
	
	protected static final int DB_STATO_DELETE		= 0x0;
	protected static final int DB_STATO_ACTIVE		= 0x1;

	protected static final String DATABASE_NAME = "campapp.db";

	// db campeggi
	protected static final String F_ID				= "_id";
	protected static final String F_NOME 			= "nome";
	protected static final String F_NAZIONE 		= "nazione";
	protected static final String F_REGIONE 		= "regione";
	protected static final String F_PROVINCIA 		= "provincia";
	protected static final String F_COMUNE		 	= "comune";
	protected static final String F_VIA				= "via";
	protected static final String F_DESCRIZIONE 	= "descrizione";
	protected static final String F_WEB 			= "web";
	protected static final String F_TELEFONO 		= "telefono";
	protected static final String F_EMAIL	 		= "email";

	protected static final String F_TIPO 			= "tipo";
	protected static final String F_CARATTERISTICHE	= "caratteristiche";
	protected static final String F_POSIZIONE 		= "posizione";
	protected static final String F_PREZZO_P 		= "p_piazzola";
	protected static final String F_PREZZO_A 		= "p_adulto";
	protected static final String F_PREZZO_B 		= "p_bambino";
	protected static final String F_APERTURA 		= "apertura";
	/**
	 * Coordinates are stored as integers scaled by one million; 41.9 degrees becomes 41900000,
	 * which matches the (int)(degrees * 1e6) conversions used when passing map centers.
	 */
	protected static final String F_LAT 			= "lat_e6";
	protected static final String F_LNG 			= "lng_e6";
	protected static final String F_FOTO 			= "foto";
	protected static final String F_PUNTEGGIO 		= "punteggio";
	protected static final String F_METRI 			= "metri";
	/**
	 * Used only by the temporary aree_online table.
	 */
	protected static final String F_REC_CNT 		= "rec_cnt";
	protected static final String F_DATA_VER 		= "data_ver";

	// db preferiti
	protected static final String TAB_PREFERITI 	= "preferiti";
	protected static final String F_TITOLO			= "titolo";

	/**
	 * Passed to the superclass, which compares it with the version stored in the file. onUpgrade
	 * has an empty body, so schema changes here reach only databases created from scratch by
	 * onCreate.
	 */
	private static final int SCHEMA_VERSION = 1;  

	//************************************************************************************************************************************************
	// CREAZIONE OGGETTO ---> richiede il nome interno
	//************************************************************************************************************************************************
	public DatabaseHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
	}

	//************************************************************************************************************************************************
	// CREA DATABASE
	//************************************************************************************************************************************************
	public void onCreate(SQLiteDatabase db) 
	{
		String ddl;
		
		// tabella aree principali
		ddl  = "CREATE\tTABLE ";
		// All location fields and nome are NOT NULL, so an insert lacking any of them fails.
		ddl += "aree";											// aree generiche a selezioni multiple
		ddl += " (";
		ddl += F_ID + " INTEGER PRIMARY KEY,";
		ddl += F_NAZIONE + " TEXT NOT NULL,";
		ddl += F_REGIONE + " TEXT NOT NULL,";
		ddl += F_PROVINCIA + " TEXT NOT NULL,";
		ddl += F_COMUNE + " TEXT NOT NULL,";
		ddl += F_VIA + " TEXT,";
		ddl += F_NOME + " TEXT NOT NULL,";
		ddl += F_DESCRIZIONE + " TEXT,";
		ddl += F_WEB + " TEXT,";
		ddl += F_TELEFONO + " TEXT,";
		ddl += F_EMAIL + " TEXT,";
		ddl += F_TIPO + " INTEGER NOT NULL,";
		ddl += F_CARATTERISTICHE + " INTEGER NOT NULL,";
		ddl += F_POSIZIONE + " INTEGER NOT NULL,";
		ddl += F_APERTURA + " INTEGER NOT NULL,";
		ddl += F_LAT + " INTEGER,";
		ddl += F_LNG + " INTEGER,";
		ddl += F_PUNTEGGIO + " REAL,";
		ddl += F_PREZZO_P + " REAL,";
		ddl += F_PREZZO_A + " REAL,";
		ddl += F_PREZZO_B + " REAL,";
		ddl += F_DATA_VER + " DATE NOT NULL,";
		ddl += F_FOTO + " TEXT";
		ddl += ");";
		
		db.execSQL(ddl);

		// tabella comuni
		ddl  = "CREATE\tTABLE ";
		// Coordinates may be NULL here, unlike the location text columns of aree.
		ddl += "comuni";
		ddl += " (";
		ddl += F_ID + " INTEGER PRIMARY KEY,";
		ddl += F_COMUNE + " TEXT NOT NULL,";
		ddl += F_LAT + " INTEGER NULL,";
		ddl += F_LNG + " INTEGER NULL";
		ddl += ");";
		
		db.execSQL(ddl);

		// tabella preferiti
		ddl  = "CREATE\tTABLE ";
		ddl += TAB_PREFERITI;								// nome tabella
		ddl += " (";
		// Key column is _idp, not _id, so the F_ID constant does not apply to this table.
		ddl += "_idp INTEGER PRIMARY KEY,";
		ddl += "statop INTEGER NOT NULL,";
		ddl += "sec INTEGER NOT NULL,";
		ddl += "note TEXT";
		ddl += ");";

		db.execSQL(ddl);		
	}
	
	//************************************************************************************************************************************************
	// QUANDO SI APRE
	//************************************************************************************************************************************************
	public void onOpen(SQLiteDatabase db) 
	{
		String ddl;
		
		// tabella TEMPORANEA per distanze
		ddl  = "CREATE\tTEMP TABLE ";				// dati sono ancora in memoria temporanea
		ddl += "dt_tmp";							// tabella temporanea ad uso programma
		ddl += " (";
		ddl += F_ID + " INTEGER PRIMARY KEY,";
		ddl += "id_cs INTEGER NOT NULL,";
		ddl += F_METRI + " INTEGER NOT NULL";
		ddl += ");";
		
		db.execSQL(ddl);
		
		// tabella TEMPORANEA per distanze, una riga per struttura
		ddl  = "CREATE\tTEMP TABLE ";				// dati sono ancora in memoria temporanea
		ddl += "dr_tmp";							// tabella temporanea ad uso programma
		ddl += " (";
		ddl += F_ID + " INTEGER PRIMARY KEY,";
		// UNIQUE on id_cs keeps one row per structure, so joining dr_tmp with the structure table
		// returns each structure at most once; a second plain insert with the same id_cs raises a
		// constraint error. dt_tmp lacks this and may hold several distances per structure.
		ddl += "id_cs INTEGER UNIQUE NOT NULL,";
		ddl += F_METRI + " INTEGER NOT NULL";
		ddl += ");";
		
		db.execSQL(ddl);
		
		// tabella aree online
		ddl  = "CREATE\tTEMP TABLE ";
		// Mirrors the columns of aree with every constraint dropped, plus rec_cnt and metri, so
		// partial rows from a download can be stored.
		ddl += "aree_online";										// aree generiche a selezioni multiple
		ddl += " (";
		ddl += F_ID + " INTEGER PRIMARY KEY,";
		ddl += F_NAZIONE + " TEXT,";
		ddl += F_REGIONE + " TEXT,";
		ddl += F_PROVINCIA + " TEXT,";
		ddl += F_COMUNE + " TEXT,";
		ddl += F_VIA + " TEXT,";
		ddl += F_NOME + " TEXT,";
		ddl += F_DESCRIZIONE + " TEXT,";
		ddl += F_WEB + " TEXT,";
		ddl += F_TELEFONO + " TEXT,";
		ddl += F_EMAIL + " TEXT,";
		ddl += F_TIPO + " INTEGER,";
		ddl += F_CARATTERISTICHE + " INTEGER,";
		ddl += F_POSIZIONE + " INTEGER,";
		ddl += F_APERTURA + " INTEGER,";
		ddl += F_LAT + " INTEGER,";
		ddl += F_LNG + " INTEGER,";
		ddl += F_PUNTEGGIO + " REAL,";
		ddl += F_PREZZO_P + " REAL,";
		ddl += F_PREZZO_A + " REAL,";
		ddl += F_PREZZO_B + " REAL,";
		ddl += F_DATA_VER + " DATE,";
		ddl += F_FOTO + " TEXT,";
		ddl += F_REC_CNT + " INTEGER,";	
		ddl += F_METRI + " INTEGER";
		ddl += ");";

		db.execSQL(ddl);		

		// tabella comuni online
		ddl  = "CREATE\tTEMP TABLE ";
		// Has no _id column, unlike the permanent comuni table.
		ddl += "comuni_online";
		ddl += " (";
		ddl += F_COMUNE + " TEXT NOT NULL,";
		ddl += F_LAT + " INTEGER NULL,";
		ddl += F_LNG + " INTEGER NULL";
		ddl += ");";

		db.execSQL(ddl);		
	}
	
	//************************************************************************************************************************************************
	// QUANDO VIENE CHIAMATO LA DDL CON UNA NUOVA VERSIONE DI SCHEMA
	//************************************************************************************************************************************************
	public void onUpgrade(	SQLiteDatabase db,		// database 
							int versionOld,			// vecchia versione della tabella
							int version)			// nuova version
	{
	}
	
	protected String getUpgradeMsg()
	{
		return msgAggiornamento;
	}

	/**
	 * Returns the constant this class was built with, not a version read from the opened file.
	 */
	protected int getVersion()
	{
		return (SCHEMA_VERSION);
	}
}
