/*
 * Checks JalreTecManager's register lookup against the chip named by a system property. A GDB
 * expression is built by casting the peripheral's address to its struct type and appending "->"
 * plus the register, and an unknown peripheral or register gives an empty string. The second test
 * points the definitions path at a temporary folder holding only Defualt.json and expects a chip
 * type with no file of its own to load it. restoreSettings puts both properties back and clears
 * the stored manager after each test.
 */
package jalretec.Object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.qx.debug.chipTypes.ChipTypeGetter;

import qxtools.QXTOOLS;

public class JalreTecManagerIT {
	/**
	 * Read each time JUnit creates the test instance, so restoreSettings can put back the path
	 * that the fallback test replaces with its temp folder.
	 */
	final String definitions = System.getProperty(QXTOOLS.PERIPHERALS_DEF_PATH_PROPERTY);

	@AfterEach
	void restoreSettings() {
		System.setProperty(QXTOOLS.PERIPHERALS_DEF_PATH_PROPERTY, definitions);
		System.setProperty(ChipTypeGetter.CHIP_TYPE_PROPERTY, "STM32F407");
		// Dropping the stored instance keeps a manager created under one test's properties from
		// carrying into the next test.
		JalreTecManager.instance = null;
	}

	@Test
	public void registerLookupFindsOnlyKnownPeripheralsAndRegistersOfTheCurrentChip() {
		JalreTecManager manager = JalreTecManager.getDefault();
		assertEquals("((GPIO_TypeDef*)0x40020000)->ODR", manager.getSpecifyFieldGDBExpression("GPIOA", "ODR"));
		assertEquals("", manager.getSpecifyFieldGDBExpression("GPIOZ", "ODR"));
		assertEquals("", manager.getSpecifyFieldGDBExpression("GPIOA", "XYZ"));
		assertTrue(manager.isValidPeripheral("GPIOA") && manager.isValidPeripheralField("GPIOA", "ODR"));
		assertFalse(manager.isValidPeripheral("GPIOZ") || manager.isValidPeripheralField("GPIOA", "XYZ"));
		// The chip is switched after the manager was obtained, and the same manager must then
		// answer for QX-NONE with no expression and null peripherals.
		System.setProperty(ChipTypeGetter.CHIP_TYPE_PROPERTY, "QX-NONE");
		assertEquals("", manager.getSpecifyPeripheralGDBExpression("GPIOA"));
		assertNull(manager.getCurrentPeripherals());
	}

	@Test
	public void chipWithoutDefinitionsFallsBackToTheDefualtFile(@TempDir Path folder) throws Exception {
		// One peripheral, RCC at 0x40023800 of type RCC_TypeDef with the single field CR; the
		// later assertions expect exactly this back.
		Files.writeString(folder.resolve("Defualt.json"), "{\"peripherals\": [{\"index\": 0, \"Peripheral Name\": "
				+ "\"RCC\", \"Address\": \"0x40023800\", \"Struct Type\": \"RCC_TypeDef\", \"fields\": [\"CR\"]}]}");
		System.setProperty(QXTOOLS.PERIPHERALS_DEF_PATH_PROPERTY, folder.toString());
		System.setProperty(ChipTypeGetter.CHIP_TYPE_PROPERTY, "QX-NONE");
		JalreTecManager.instance = null;

		JalreTecManager manager = JalreTecManager.getDefault();
		List<String> names = manager.getCurrentPeripherals().getPeripherals().stream().map(Peripheral::getName)
				.collect(Collectors.toList());
		assertEquals(List.of("RCC"), names);
		// Lists this process's open descriptors through /proc/self/fd, which is Linux-only. A
		// descriptor whose resolved path lies in the temp folder means the definition file was
		// left open, and toRealPath resolves the folder's own links so both sides of the prefix
		// compare alike.
		for (File descriptor : new File("/proc/self/fd").listFiles()) {
			assertFalse(descriptor.getCanonicalPath().startsWith(folder.toRealPath().toString()), "still open");
		}
		// Worked example: the type RCC_TypeDef and address 0x40023800 give
		// "((RCC_TypeDef*)0x40023800)", and adding CR appends "->CR".
		assertEquals("((RCC_TypeDef*)0x40023800)", manager.getSpecifyPeripheralGDBExpression("RCC"));
		assertEquals("((RCC_TypeDef*)0x40023800)->CR", manager.getSpecifyFieldGDBExpression("RCC", "CR"));
	}
}
