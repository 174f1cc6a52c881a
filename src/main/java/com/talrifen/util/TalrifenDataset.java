/*
 * Holds a named table of typed columns and rows, and converts it to and from a JSON form. That
 * form has a "columnInfos" array of name/type pairs and a "rows" array of objects keyed by column
 * name. fromJSONObject first fills the column map, then builds each row from those columns,
 * decoding base64 blobs, compact date and time strings and encoded strings into Java values.
 * toJSONObject walks the same column map to write every column for every row, reversing those
 * conversions. Columns live in a HashMap, so the column order in the output need not match the
 * input.
 */
package com.talrifen.util;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.talrifen.util.TalrifenData.DataType;
import com.talrifen.util.TalrifenData.EncryptType;
import com.talrifen.util.TalrifenData.Parameter;
import com.talrifen.util.TalrifenData.SummaryType;

public class TalrifenDataset
{
	/**
	 * Keyed by column name. The same map drives both row parsing and output, so a row value whose
	 * key is not a column is never written.
	 */
	private Map<String, Column>		columns;
	private Map<String, Parameter>	constColumns;
	private String					id;
	private List<Row>				rows;
	
	public static class Column
	{
		private String			id;
		
		private DataType		type;
		
		private int				size;
		
		private String			summaryText;

		private SummaryType		summaryType;
		
		private EncryptType		encryptType;
		
		public Column(String id, DataType type)
		{
			this.id = id;
			this.type = type;
			// Default size used when none is given.
			this.size = 255;
			this.summaryType = SummaryType.NONE;
			this.encryptType = EncryptType.NONE;
		}
		
		public Column(String id, DataType type, int size)
		{
			this.id = id;
			this.type = type;
			this.size = size;
			this.summaryType = SummaryType.NONE;
			this.encryptType = EncryptType.NONE;
		}
		
		public EncryptType getEncryptType()
		{
			return this.encryptType;
		}
		
		public String getId()
		{
			return this.id;
		}
		
		public int getSize()
		{
			return this.size;
		}
		
		public String getSummaryText()
		{
			return this.summaryText;
		}
		
		public SummaryType getSummaryType()
		{
			return this.summaryType;
		}
		
		public DataType getType()
		{
			return this.type;
		}
		
		public void setEncryptType(EncryptType encryptType)
		{
			this.encryptType = encryptType;
		}
		
		public void setId(String id)
		{
			this.id = id;
		}
		
		public void setSize(int size)
		{
			this.size = size;
		}
		
		public void setSummaryText(String summaryText)
		{
			this.summaryText = summaryText;
		}
		
		public void setSummaryType(SummaryType summaryType)
		{
			this.summaryType = summaryType;
		}
		
		public void setType(DataType type)
		{
			this.type = type;
		}
	}

	public static class Row
	{
		private Map<String, Object> values;

		public Row()
		{
			this.values = new HashMap<String, Object>();
		}

		public Row(int size)
		{
			this.values = new HashMap<String, Object>(size);
		}

		/**
		 * Keeps the caller's map itself, so later changes to that map show up in the row.
		 */
		public Row(Map<String, Object> values)
		{
			this.values = values;
		}

		public Map<String, Object> getValues()
		{
			return this.values;
		}
	}
	
	public TalrifenDataset(String id)
	{
		this.id = id;
		this.columns = new HashMap<String, Column>();
		this.rows = new ArrayList<Row>();
	}
	
	/**
	 * Adds to the existing columns and rows rather than replacing them. A column entry without
	 * both "name" and "type" is skipped, and a repeated name replaces the earlier column.
	 */
	public void fromJSONObject(JSONObject json) throws JSONException
	{
		if (json.has("columnInfos") == true)
		{
			JSONArray jsonArray = json.getJSONArray("columnInfos");
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject column = jsonArray.getJSONObject(i);
				if (column.has("name") == true && column.has("type") == true)
				{
					String id = column.getString("name");
					DataType type = DataType.toDataType(column.getInt("type"));
					
					this.getColumns().put(id, new Column(id, type));
				}
			}
		}
		
		// column date formatter
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		// The patterns are digits only; for example, a TIME value of "093000500" reads as
		// 09:30:00.500. The formats are made per call and parse in the default time zone, the same
		// zone toJSONObject formats in.
		final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS");
		final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	    
		if (json.has("rows") == true)
		{
			JSONArray jsonArray = json.getJSONArray("rows");
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonRow = jsonArray.getJSONObject(i);
				
				Row row = new Row();
				// Only known columns are read, so extra keys in a JSON row are dropped.
				for (Map.Entry<String, Column> entry : this.getColumns().entrySet())
				{
					String key = entry.getKey();
					Column column = entry.getValue();
					
					if (jsonRow.has(key) == true && jsonRow.isNull(key) == false)
					{
						switch(column.getType())
						{
						case BLOB:
	                    	// Expects base64 without line breaks and stores the result as a byte
	                    	// array.
	                    	row.getValues().put(key, Base64.decode(jsonRow.getString(key), Base64.NO_WRAP));
							break;
	                    case DATE:
	                    	// Because a failing value is not stored, the row lacks the key
	                    	// entirely. A missing or JSON-null value, by contrast, stores the key
	                    	// with null. toJSONObject writes both cases as JSON null.
	                    	try
	                    	{
								row.getValues().put(key, dateFormat.parse(jsonRow.getString(key)));
	                    	}
	                    	catch (ParseException e)
	                    	{
								// an unparsable value is left out of the row
	                    	}
	                    	break;
	                    case DATETIME:
	                    	try
	                    	{
								row.getValues().put(key, dateTimeFormat.parse(jsonRow.getString(key)));
	                    	}
	                    	catch (ParseException e)
	                    	{
								// an unparsable value is left out of the row
	                    	}
	                    	break;
						case DOUBLE:
						case FLOAT:
							// DOUBLE and FLOAT are both stored as Double.
							row.getValues().put(key, jsonRow.getDouble(key));
							break;
						// INT is read with getInt and stored as Integer; LONG is read with getLong and stored as Long.
						case INT:
							row.getValues().put(key, jsonRow.getInt(key));
							break;
						case LONG:
							row.getValues().put(key, jsonRow.getLong(key));
							break;
	                    case TIME:
	                    	try
	                    	{
								row.getValues().put(key, timeFormat.parse(jsonRow.getString(key)));
	                    	}
	                    	catch (ParseException e)
	                    	{
								// an unparsable value is left out of the row
	                    	}
	                    	break;
						case STRING:
							row.getValues().put(key, TalrifenData.decodeString(jsonRow.getString(key)));
							break;
						default:
							// Any other type, such as DECIMAL or BIGDECIMAL, is kept as the raw
							// string, so those columns are written back out as strings.
							row.getValues().put(key, jsonRow.getString(key));
						}
					}
					else
					{
						row.getValues().put(key, null);
					}
				}
				
				this.getRows().add(row);
			}
		}
	}
	
	public void fromJSONString(String json) throws JSONException
	{
		JSONObject jsonObject = new JSONObject(json);
		this.fromJSONObject(jsonObject);
	}
	
	public Map<String, Column> getColumns()
	{
		return this.columns;
	}
	
	public Map<String, Parameter> getConstColumns()
	{
		return this.constColumns;
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public List<Row> getRows()
	{
		return this.rows;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	/**
	 * Writes every column for every row, so each output row has one key per column even where the
	 * row holds no value.
	 */
	public JSONObject toJSONObject() throws JSONException
	{
		// column date formatter
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS");
		final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	    
		JSONObject jsonObject = new JSONObject();
		
		JSONArray columns = new JSONArray();
		for (Map.Entry<String, Column> entry : this.getColumns().entrySet())
		{
			String key = entry.getKey();
			Column value = entry.getValue();
			
			JSONObject object = new JSONObject();
			object.put("name", key);
			object.put("type", DataType.toInt(value.getType()));
			columns.put(object);
		}
		jsonObject.put("columnInfos", columns);
		
		JSONArray rows = new JSONArray();
		for (Row row : this.getRows())
		{
			JSONObject columnValues = new JSONObject();
			for (Map.Entry<String, Column> entry : this.getColumns().entrySet())
			{
				String key = entry.getKey();
				Column value = entry.getValue();
				
				Object nativeValue;
				if (row.getValues().containsKey(key) == true)
				{
					Object rowValue = row.getValues().get(key);
		            if (rowValue != null)
		            {
		                switch (value.getType())
		                {
		                case BLOB:
		                	// The value must be a byte array; any other type throws
		                	// ClassCastException.
		                	nativeValue = rowValue != null ? Base64.encodeToString((byte[])rowValue, Base64.NO_WRAP) : new String();
		                	break;
		                case DATE:
		                    // SimpleDateFormat.format accepts a Date or a Number here; any other
		                    // value throws IllegalArgumentException.
		                    nativeValue = dateFormat.format(rowValue);
		                    break;
		                case DATETIME:
		                	nativeValue = dateTimeFormat.format(rowValue);
		                    break;
		                case TIME:
		                	nativeValue = timeFormat.format(rowValue);
		                    break;
						case DOUBLE:
						case FLOAT:
						case DECIMAL:
						case BIGDECIMAL:
						case INT:
						case LONG:
			                // Numeric values pass through unchanged, including DECIMAL and
			                // BIGDECIMAL values that fromJSONObject stored as strings.
			                nativeValue = rowValue;
			                break;
		                case STRING:
		                default:
		                	// STRING and any unlisted type must hold a String, or the cast throws
		                	// ClassCastException.
		                	nativeValue = TalrifenData.encodeString((String)rowValue);
		                }
		            }
		            else
		            {
		            	// A stored null and an absent key both become JSON null.
		            	nativeValue = JSONObject.NULL;
		            }
				}
				else
				{
					nativeValue = JSONObject.NULL;
				}
				
				columnValues.put(key, nativeValue);
			}
			rows.put(columnValues);
		}
		jsonObject.put("rows", rows);
		
		return jsonObject;
	}
	
	public String toJSONString() throws JSONException
	{
		JSONObject jsonObject = this.toJSONObject();
		return jsonObject.toString();
	}
}
