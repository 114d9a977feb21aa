package com.rentaren.corecompaion;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start: the host runs the entry points from fabric.mod.json, and typed lines reach the dispatcher. */
class HostStartTest {
	@TempDir
	Path dir;

	@Test
	void entryPointsRegisterTheCommandTreeAndUnknownCommandsGetTheDispatcherError() {
		HostHarness harness = HostHarness.start(dir);
		String help = HostHarness.joined(harness.type("/corecompaion help"));
		assertTrue(help.contains("=== CoreCompanion ==="), help);
		String unknown = HostHarness.joined(harness.type("/nosuchcommand"));
		assertTrue(unknown.contains("Unknown or incomplete command"), unknown);
		harness.stop();
	}
}
