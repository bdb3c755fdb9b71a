/*
 * Lazily created singleton that holds one set of peripheral definitions per JSON file in the
 * tool's peripheral definition directory, keyed by file name without extension. Every lookup first
 * picks the set for the chip type reported at call time, falling back to the set named by
 * DEFUALT_DEF_FILE, and then asks it for peripheral or field gdb expressions. When no set,
 * peripheral or field matches, lookups answer with an empty string rather than null, and the
 * isValid checks rely on that.
 */
package jalretec.Object;

import com.qx.debug.chipTypes.ChipTypeGetter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import qxtools.QXTOOLS;

public class JalreTecManager {
	public static JalreTecManager instance;
	private Map<String,Peripherals> fPeripheralDict = new HashMap<>();
	public static String DEFUALT_DEF_FILE = "Defualt";
	/**
	 * Synchronized so concurrent first calls here do not both construct; the first call parses
	 * every definition file, so it may be slow.
	 */
	public static synchronized JalreTecManager getDefault() {
		if(instance == null) {
			instance = new JalreTecManager();
		}
		return instance;
	}

	private JalreTecManager(){ 
		String peripheralDefPath = QXTOOLS.getperipheralsDefPath();
        File directory = new File(peripheralDefPath);
        if (directory.isDirectory()) {
            // Files ending in .json in any letter case are loaded eagerly; a missing path or one
            // that is not a directory leaves the map empty, so every lookup returns empty.
            File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
            if (files != null) {
                for (File file : files) {
        			String chipName = file.getName();
        			// Strips the last extension: "chipA.json" yields the key "chipA", which is
        			// compared with the current chip type.
        			chipName = chipName.substring(0, chipName.lastIndexOf('.'));
        			fPeripheralDict.put(chipName,new Peripherals(chipName));
                }
            }
        }
	}
	
	public Peripherals getCurrentPeripherals() {
		// The chip type is read on every call, so switching chips changes results without
		// reloading any file.
		String chipName = ChipTypeGetter.getInstance().getCurrentChipType();
		if(fPeripheralDict.containsKey(chipName)) {
			System.out.println("Current peripherals:"+chipName);
			return fPeripheralDict.get(chipName);
		}else if(fPeripheralDict.containsKey(DEFUALT_DEF_FILE)) {
			System.out.println("Current peripherals:"+DEFUALT_DEF_FILE);
			return fPeripheralDict.get(DEFUALT_DEF_FILE);
		}else {
			System.out.println("Current peripherals:null");
			return null;
		}
	}
	public String getCurrentChipName() {
		String res = "";
		String chipName = ChipTypeGetter.getInstance().getCurrentChipType();
		if(chipName != null) {
			res = chipName;
		}
		return res;
	}
	public boolean isValidPeripheral(String peripheralName) {
		// A name counts as valid when it resolves to a non-empty gdb expression.
		return !getSpecifyPeripheralGDBExpression(peripheralName).isEmpty();
	}
	public boolean isValidPeripheralField(String peripheralName, String fieldName) {
		return !getSpecifyFieldGDBExpression(peripheralName,fieldName).isEmpty();
	}
	public String getSpecifyPeripheralGDBExpression(String peripheralName) {
		Peripherals ps = getCurrentPeripherals();
		String GDBExpression = "";
		if(ps != null) {
			GDBExpression = ps.getSpecifyPeripheralGDBExpression(peripheralName);
		}
		return GDBExpression;
	}
	
	public String getSpecifyFieldGDBExpression(String peripheralName, String fieldName) {
		Peripherals ps = getCurrentPeripherals();
		String GDBExpression = "";
		if(ps != null) {
			Peripheral p = ps.getSpecifyPeripheral(peripheralName);
			if(p != null) {
				GDBExpression = p.getSpecifyFieldGDBExpression(fieldName);
			}
		}
		return GDBExpression;
	}
}
