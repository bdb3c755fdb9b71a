/*
 * Loads one chip's definition file, named by the chip plus .json under the tool's definition
 * directory, and parses its peripherals array into Peripheral objects kept in order and by name.
 * Name lookups return the peripheral, its gdb expression, or a field's gdb expression, with an
 * empty string when the name is unknown.
 */
package jalretec.Object;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import qxtools.QXTOOLS;

public class Peripherals {
	private List<Peripheral> peripherals;
	private final String Peripherals_FIELD = "peripherals";
	private Map<String,Peripheral> fPeripheralDict = new HashMap<>();
	
	
	private static Peripherals instance;
	public static synchronized Peripherals getDefault() {
		return instance;
	}
	public List<Peripheral> getPeripherals() {
		return peripherals;
	}

	
	public Peripherals(String chipName) {
		// The path is built by plain concatenation, so the definition directory string must end
		// with a separator.
		try (InputStream in = new FileInputStream(QXTOOLS.getperipheralsDefPath()+chipName+".json");
				Reader reader = new InputStreamReader(in,StandardCharsets.UTF_8)) {
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = (JSONObject) parser.parse(reader);
			// A file without a peripherals array makes the loop below throw a
			// NullPointerException, which none of these catches handle.
			JSONArray jsonPeripherals = (JSONArray) jsonObject.get(Peripherals_FIELD); 
			// If reading fails before this line, the list stays null, because I/O errors are only
			// printed and construction still completes.
			peripherals = new ArrayList<>();
			for (Object obj : jsonPeripherals) {
				JSONObject jsonPeripheral = (JSONObject) obj;
		    	Peripheral peripheral = new Peripheral(jsonPeripheral);
			 	peripherals.add(peripheral);
			 	// With duplicate peripheral names, the later one wins the map lookup.
			 	fPeripheralDict.put(peripheral.getName(), peripheral);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			// A malformed file aborts this constructor, and with it the manager's constructor, as
			// an unchecked exception.
			throw new RuntimeException(e);
		}
	}
	
	public Peripheral getSpecifyPeripheral(String peripheralName) {
		return fPeripheralDict.get(peripheralName);
	}
	
	public String getSpecifyPeripheralGDBExpression(String peripheralName) {
		Peripheral p = getSpecifyPeripheral(peripheralName);
		if(p != null) {
			return p.getGDBExpression();
		}else {
			return "";
		}
	}
	
	public String getSpecifyFieldGDBExpression(String peripheralName, String fieldName) {
		Peripheral p = getSpecifyPeripheral(peripheralName);
		String GDBExpression = "";
		if(p != null) {
			GDBExpression = p.getSpecifyFieldGDBExpression(fieldName);
		}
		return GDBExpression;
	}

	
}
