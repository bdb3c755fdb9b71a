/*
 * Built from one JSON object of a chip definition file, it reads the index, names, address and
 * struct type, and forms a gdb expression that casts the address to a pointer to the struct type.
 * It then creates a Field for each string in the fields array, kept both in order and in a name
 * map for lookup.
 */
package jalretec.Object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Peripheral implements IGdbObject {
	private Long index;
	private String fPeripheralName;
	private String fRegName;
	private String fAddress;
	private String fStructType;
	private String fGdbExpression;
	private List<Field> fFields;
	private Map<String,Field> fFieldsDict = new HashMap<>();
	
	private final String INDEX_FIELD = "index";   
	private final String Peripheral_Name_FIELD = "Peripheral Name";   
	private final String Reg_Name_FIELD = "Reg Name";   
	private final String Address_FIELD = "Address";   
	private final String Struct_Type_FIELD = "Struct Type";   
	private final String Fields_FIELD = "fields"; 
	public Peripheral(JSONObject jsonPeripheral) {
		 // A JSON value of another type fails the cast with ClassCastException; json-simple parses
		 // integers as Long, which index expects.
		 index = (Long)jsonPeripheral.get(INDEX_FIELD);
		 fPeripheralName = (String) jsonPeripheral.get(Peripheral_Name_FIELD);
		 fRegName = (String) jsonPeripheral.get(Reg_Name_FIELD);
		 fAddress = (String) jsonPeripheral.get(Address_FIELD);
		 fStructType = (String) jsonPeripheral.get(Struct_Type_FIELD);
		 // For struct type UART_Type and address 0x40001000 this gives ((UART_Type*)0x40001000); a
		 // missing key is formatted as the text null.
		 fGdbExpression = String.format("((%s*)%s)", fStructType, fAddress);

		 fFields = new ArrayList<>();
		 JSONArray jsonFields = (JSONArray) jsonPeripheral.get(Fields_FIELD);
		 // Without a fields array the list stays empty and hasChildren reports false.
		 if(null == jsonFields) return;
		 for (Object obj : jsonFields) {
			 String fieldStr = (String) obj;
			 Field field = new Field(fieldStr, this);
			 fFields.add(field);
			 // With duplicate field names both stay in the list, but the map keeps only the later
			 // one.
			 fFieldsDict.put(field.getName(), field);
		 }
		 
	}
	public Field getSpecifyField(String fieldName) {
		return fFieldsDict.get(fieldName);
	}
	/**
	 * Returns an empty string, not null, for an unknown field name.
	 */
	public String getSpecifyFieldGDBExpression(String fieldName) {
		Field f = fFieldsDict.get(fieldName);
		if(f != null) {
			return f.getGDBExpression();
		}else {
			return "";
		}
	}
	@Override
	public String getGDBExpression() {
		return fGdbExpression;
	}
	@Override
	public String getName() {
		return fPeripheralName;
	}
	
	@Override
	public boolean hasChildren() {
		if (!fFields.isEmpty()) {
			return true;
		}
		return false;
	}
	public Object[] getChildren() {
		return fFields.toArray();
	}
	
}
