package com.talrifen.util;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenData
{
    public static String decodeString(String value)
    {
        if (value == null)
        {
            return null;
        }
        return value
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&quot;", "\"")
                .replaceAll("&apos;", "'")
                .replaceAll("&#32;", " ")
                .replaceAll("&#13;", "\r")
                .replaceAll("&#10;", "\n")
                .replaceAll("&#9;", "\t")
                .replaceAll("&#92;", "\\\\")
                .replaceAll("&#3;", "\u0003")
                .replaceAll("&amp;", "&");
    }

    public static String encodeString(String value)
    {
        if (value == null)
        {
            return null;
        }
        return value
                .replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("\"", "&quot;")
                .replaceAll("'", "&apos;")
                .replaceAll(" ", "&#32;")
                .replaceAll("\r", "&#13;")
                .replaceAll("\n", "&#10;")
                .replaceAll("\t", "&#9;")
                .replaceAll("\\\\", "&#92;")
                .replaceAll("\u0003", "&#3;");
    }

    private Map<String, Parameter> parameters = new HashMap<String, TalrifenData.Parameter>();
    private Map<String, TalrifenDataset> datasets = new HashMap<String, TalrifenDataset>();

    public TalrifenData()
    {
    }

    public TalrifenDataset addDataset(String key, TalrifenDataset dataset)
    {
        return datasets.put(key, dataset);
    }

    public Object addParameter(String key, Parameter parameter)
    {
        return parameters.put(key, parameter);
    }

    public Map<String, TalrifenDataset> getDatasets()
    {
        return datasets;
    }

    public Map<String, Parameter> getParameters()
    {
        return parameters;
    }

    public TalrifenDataset removeDataset(String key)
    {
        return datasets.remove(key);
    }

    public Object removeParameter(String key)
    {
        return parameters.remove(key);
    }

    public static class Parameter
    {
        private String id;
        private DataType type;
        private Object value;

        public Parameter(String str) throws JSONException
        {
            fromJSONString(str);
        }

        public Parameter(String id, DataType type, Object value)
        {
            this.id = id;
            this.type = type;
            this.value = value;
        }

        public Parameter(String id, String text)
        {
            this.id = id;
            this.type = DataType.STRING;
            this.value = text;
        }

        public Parameter(JSONObject json) throws JSONException
        {
            fromJSONObject(json);
        }

        public void fromJSONObject(JSONObject json) throws JSONException
        {
            if (!json.has("name") || !json.has("value"))
            {
                return;
            }

            id = json.getString("name");
            type = json.has("type") ?
                    DataType.toDataType(json.getInt("type")) :
                    DataType.STRING;

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS");
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

            Object value2;
            try
            {
                if (json.isNull("value"))
                {
                    value2 = null;
                }
                else
                {
                    switch (type)
                    {
                        case STRING:
                            value2 = decodeString(json.getString("value"));
                            break;

                        case INT:
                            value2 = json.getInt("value");
                            break;

                        case LONG:
                            value2 = json.getLong("value");
                            break;

                        case FLOAT:
                        case DOUBLE:
                            value2 = json.getDouble("value");
                            break;

                        case DECIMAL:
                        case BIGDECIMAL:
                            value2 = json.getString("value");
                            break;

                        case DATE:
                            value2 = dateFormat.parse(json.getString("value"));
                            break;

                        case TIME:
                            value2 = timeFormat.parse(json.getString("value"));
                            break;

                        case DATETIME:
                            value2 = dateTimeFormat.parse(json.getString("value"));
                            break;

                        case BLOB:
                            value2 = Base64.decode(
                                    json.getString("value"),
                                    Base64.NO_WRAP);
                            break;

                        case JSONOBJECT:
                            value2 = json.getJSONObject("value");
                            break;

                        case JSONARRAY:
                            value2 = json.getJSONArray("value");
                            break;

                        default:
                            value2 = decodeString(json.getString("value"));
                    }
                }
            }
            catch (ParseException e)
            {
                // an unparsable date keeps the previous value
                return;
            }
            this.value = value2;
        }

        public void fromJSONString(String str) throws JSONException
        {
            fromJSONObject(new JSONObject(str));
        }

        public String getId()
        {
            return id;
        }

        public DataType getType()
        {
            return type;
        }

        public Object getValue()
        {
            return value;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        public void setType(DataType type)
        {
            this.type = type;
        }

        public void setValue(Object value)
        {
            this.value = value;
        }

        public JSONObject toJSONObject() throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("name", id);
            json.put("type", DataType.toInt(type));

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS");
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

            Object value2;
            if (value == null)
            {
                value2 = JSONObject.NULL;
            }
            else
            {
                switch (type)
                {
                    case STRING:
                        json.put("value", encodeString((String) value));
                        value2 = encodeString((String) value);
                        break;

                    case INT:
                    case LONG:
                    case FLOAT:
                    case DOUBLE:
                    case DECIMAL:
                    case BIGDECIMAL:
                    case JSONOBJECT:
                    case JSONARRAY:
                        value2 = value;
                        break;

                    case DATE:
                        value2 = dateFormat.format(value);
                        break;

                    case TIME:
                        value2 = timeFormat.format(value);
                        break;

                    case DATETIME:
                        value2 = dateTimeFormat.format(value);
                        break;

                    case BLOB:
                        value2 = value != null ?
                                Base64.encodeToString(
                                        (byte[]) value,
                                        Base64.NO_WRAP) :
                                new String();
                        break;

                    default:
                        value2 = encodeString((String) value);
                }
            }
            json.put("value", value2);

            return json;
        }

        public String toJSONString() throws JSONException
        {
            return toJSONObject().toString();
        }

        @Override
        public String toString()
        {
            if (value == null)
            {
                return null;
            }
            if (value instanceof String)
            {
                return (String) value;
            }
            return value.toString();
        }
    }

    public enum EncryptType
    {
        NONE,
        BASE64,
    }

    public enum SummaryType
    {
        NONE,
        COUNT,
        SUM,
        MAX,
        MIN,
        AVG,
        TEXT,
    }

    public enum DataType
    {
        UNDEFINED(0),
        STRING(1),
        INT(2),
        LONG(2),
        FLOAT(3),
        DOUBLE(3),
        DECIMAL(4),
        BIGDECIMAL(4),
        DATE(5),
        TIME(6),
        DATETIME(7),
        BLOB(8),
        VARIANT(9),
        JSONOBJECT(10),
        JSONARRAY(11);

        private int type;

        private DataType(int type)
        {
            this.type = type;
        }

        public static DataType toDataType(int i)
        {
            switch (i)
            {
                case 1:
                    return DataType.STRING;
                case 2:
                    return DataType.INT;
                case 3:
                    return DataType.DOUBLE;
                case 4:
                    return DataType.BIGDECIMAL;
                case 5:
                    return DataType.DATE;
                case 6:
                    return DataType.TIME;
                case 7:
                    return DataType.DATETIME;
                case 8:
                    return DataType.BLOB;
                case 9:
                    return DataType.VARIANT;
                case 10:
                    return DataType.JSONOBJECT;
                case 11:
                    return DataType.JSONARRAY;
            }
            return DataType.UNDEFINED;
        }

        public static int toInt(DataType type)
        {
            switch (type)
            {
                case STRING:
                    return 1;
                case INT:
                case LONG:
                    return 2;
                case FLOAT:
                case DOUBLE:
                    return 3;
                case DECIMAL:
                case BIGDECIMAL:
                    return 4;
                case DATE:
                    return 5;
                case TIME:
                    return 6;
                case DATETIME:
                    return 7;
                case BLOB:
                    return 8;
                case VARIANT:
                    return 9;
                case JSONOBJECT:
                    return 10;
                case JSONARRAY:
                    return 11;
            }
            return 0;
        }

        public int getType()
        {
            return type;
        }
    }
}
