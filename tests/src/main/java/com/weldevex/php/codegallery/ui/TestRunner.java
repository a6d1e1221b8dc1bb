package com.weldevex.php.codegallery.ui;

import org.eclipse.ui.IStartup;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Runs the tests in the started workbench, prints the summary and ends the
 * workbench with exit code 1 when a test failed.
 */
public class TestRunner implements IStartup {

	public void earlyStartup() {
		JUnitCore core = new JUnitCore();
		core.addListener(new RunListener() {
			public void testFinished(org.junit.runner.Description description) {
				System.out.println("TEST " + description.getDisplayName());
			}

			public void testFailure(Failure failure) {
				System.out.println("FAILED " + failure.getTestHeader());
				failure.getException().printStackTrace(System.out);
			}
		});
		Result result = core.run(UserGalleryTest.class, RemoteGalleryTest.class);
		int failed = result.getFailureCount();
		System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
		System.out.flush();
		Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
	}
}
