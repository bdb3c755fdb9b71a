/*
 * Stand-in for the GDB/OpenOCD debug launch: builds the stand-in device (device/device.c) with gcc and starts it under
 * GDB as a StandInDebugTarget of the launch.
 */
package qxliveview.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Compiles the bundle's device/device.c with gcc into a temporary folder and adds a
 * StandInDebugTarget for that host program, where a GDB/OpenOCD launch would debug a board.
 */
public class StandInLaunchDelegate implements ILaunchConfigurationDelegate {

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		try {
			File source = new File(FileLocator.toFileURL(bundle.getEntry("device/device.c")).getPath()); //$NON-NLS-1$
			File program = new File(Files.createTempDirectory("qx-device").toFile(), "device"); //$NON-NLS-1$ //$NON-NLS-2$
			Process gcc = new ProcessBuilder("gcc", "-g", "-O0", "-o", program.getPath(), source.getPath()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					.redirectErrorStream(true).start();
			String output = new String(gcc.getInputStream().readAllBytes());
			if (gcc.waitFor() != 0) {
				throw new IOException("gcc failed: " + output); //$NON-NLS-1$
			}
			launch.addDebugTarget(new StandInDebugTarget(launch, program));
		} catch (IOException | InterruptedException e) {
			throw new CoreException(new Status(IStatus.ERROR, bundle.getSymbolicName(), e.getMessage(), e));
		}
	}
}
