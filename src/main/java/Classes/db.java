package Classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Opens one of the app's databases. On first open the schema and seed rows are created by the
 * statements of an SQL asset: sms.sql for Request.DB_NAME, templates.sql for the templates
 * database. Each statement ends with ";" at the end of a line.
 */
public class db extends SQLiteOpenHelper {

	private Context context;
	private String asset;

	public db(Context context, String name) {
		super(context, name, null, 1);
		this.context = context;
		asset = name.equals(Request.DB_NAME) ? "sms.sql" : "templates.sql";
	}

	/** Read-write handle; each call site keeps its own. */
	public SQLiteDatabase openDataBase() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		try {
			InputStream in = context.getAssets().open(asset);
			String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			for (String statement : sql.split(";\\s*\n")) {
				if (statement.trim().length() > 0) {
					database.execSQL(statement);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read " + asset, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}
}
