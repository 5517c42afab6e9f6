/*
 * Writes uninstall instructions for a fix into a backup folder with UnInstallInstructionWriter,
 * then reads them back through a second writer on the same folder and compares them. Each test
 * gets a fresh backup folder, while one log home is set once for the whole class.
 */
package com.zallador.fixinstall.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.testsupport.TestFixes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UninstallInstructionsRoundTripTest {

	@TempDir
	static Path sumHome;

	@TempDir
	Path backup;

	@BeforeAll
	static void logUnderTempHome() {
		// Set before any writer is created, so that logs go to the temporary home.
		System.setProperty("SUM.HOME", sumHome.toString());
	}

	@Test
	void writtenInstructionsAreReadBackEqual() throws IOException {
		IInstallableUnit iu = TestFixes.fix("wMFix.Test_1.0.0.1");
		InstructionImpl extract = new InstructionImpl("extract", "install.phase2");
		extract.addArg("source", new File(backup.toFile(), "replaced_files_backup").getAbsolutePath());
		InstructionImpl setProperty = new InstructionImpl("setProperty", "install.phase2");
		setProperty.addArg("file", "conf/a.cnf");
		setProperty.addArg("key", "url");
		setProperty.addArg("value", "http://host:80/x,y");
		UnInstallInstructionWriter writer = new UnInstallInstructionWriter(backup.toFile(), iu);
		writer.addInstruction(extract);
		writer.addInstruction(setProperty);
		writer.write();

		UnInstallInstructionWriter reread = new UnInstallInstructionWriter(backup.toFile(), iu);
		// Instructions added for install.phase2 come back under uninstall.phase2, in the order
		// they were added.
		List<IInstruction> phase = reread.instructions.get("uninstall.phase2");
		assertEquals(Arrays.asList(extract, setProperty), phase);
		// The value containing a colon and a comma is read back whole.
		assertEquals("http://host:80/x,y", phase.get(1).getArgs().get("value"));

		// an instruction already recorded by an earlier run is not recorded twice
		InstructionImpl again = new InstructionImpl("setProperty", "install.phase2");
		again.addArg("value", "http://host:80/x,y");
		again.addArg("key", "url");
		again.addArg("file", "conf/a.cnf");
		// The same three args added in a different order count as the instruction already
		// recorded, so the phase still holds 2.
		reread.addInstruction(again);
		assertEquals(2, reread.instructions.get("uninstall.phase2").size());
	}

	@Test
	void instructionsWithAccentedLettersAreReadBackEqual() throws IOException {
		IInstallableUnit iu = TestFixes.fix("wMFix.Test_1.0.0.1");
		InstructionImpl setProperty = new InstructionImpl("setProperty", "install.phase2");
		setProperty.addArg("file", "conf/Größe.cnf");
		UnInstallInstructionWriter writer = new UnInstallInstructionWriter(backup.toFile(), iu);
		writer.addInstruction(setProperty);
		writer.write();

		UnInstallInstructionWriter reread = new UnInstallInstructionWriter(backup.toFile(), iu);
		// The ö and ß of the file name survive both the write and the read.
		assertEquals("conf/Größe.cnf", reread.instructions.get("uninstall.phase2").get(0).getArgs().get("file"));
	}

	@Test
	void aFailedWriteIsReportedToTheCaller() {
		// The backup folder named missing is never created, so write must throw IOException rather
		// than fail quietly.
		UnInstallInstructionWriter writer = new UnInstallInstructionWriter(new File(backup.toFile(), "missing"),
				TestFixes.fix("wMFix.Test_1.0.0.1"));
		writer.addInstruction(new InstructionImpl("setProperty", "install.phase2"));

		assertThrows(IOException.class, writer::write);
	}
}
