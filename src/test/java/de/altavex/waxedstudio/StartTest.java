package de.altavex.waxedstudio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir File folder;

    @Test void startsCoreAndModulesAndDoctorReportsThem() {
        try (var standIn = new StandIn(folder)) {
            assertFalse(standIn.output().contains("SEVERE"), standIn.output());
            standIn.op("Steve");
            var doctor = standIn.run("Steve /waxed doctor");
            assertTrue(doctor.contains("[Steve] WaxedNPC: enabled"), doctor);
            assertTrue(doctor.contains("[Steve] WaxedHolograms: enabled"), doctor);
            var attack = standIn.run("attack Steve 5");
            assertTrue(attack.contains("[Steve ->] Attack entity=5"), attack);
        }
    }
}
