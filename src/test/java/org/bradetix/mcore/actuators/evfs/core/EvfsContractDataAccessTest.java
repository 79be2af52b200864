/*
 * Checks that the EVFS data access bean is ready only once a DAO is handed to it, and that the
 * DAO's domain name follows the slice and timeslice system properties.
 */
package org.bradetix.mcore.actuators.evfs.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import onight.tfw.ojpa.api.ServiceSpec;

import org.junit.jupiter.api.Test;

class EvfsContractDataAccessTest {
	@Test
	void handedDaoMakesItReady() {
		EvfsContractDataAccess dataAccess = new EvfsContractDataAccess();
		assertFalse(dataAccess.isReady());
		dataAccess.setEvfsDAO(new EVFSDao(new ServiceSpec()));
		assertTrue(dataAccess.isReady());
		// With neither property set, the expected name carries slice 1 and ends in .t.
		assertEquals("evfs..1.t", dataAccess.getEvfsDAO().getDomainName());
	}

	@Test
	void domainNameFollowsSliceProperties() {
		try {
			System.setProperty("org.bradetix.mcore.backend.evfs.slice", "3");
			assertEquals("evfs..3.t", new EVFSDao(new ServiceSpec()).getDomainName());
			System.setProperty("org.bradetix.mcore.backend.evfs.timeslice", "2");
			// Once timeslice is also set, the name keeps slice 3 but loses the .t ending.
			assertEquals("evfs..3", new EVFSDao(new ServiceSpec()).getDomainName());
		} finally {
			// Clearing both properties lets tests that build a DAO later, such as
			// handedDaoMakesItReady, see the defaults again.
			System.clearProperty("org.bradetix.mcore.backend.evfs.slice");
			System.clearProperty("org.bradetix.mcore.backend.evfs.timeslice");
		}
	}
}
