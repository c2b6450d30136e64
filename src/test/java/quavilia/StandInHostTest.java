package quavilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import quavilia.action.QuaviLiaAction;

class StandInHostTest {

	@Test
	void saveICDFromTheHostStoresItInTheServerAndAssociatesIt() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			standIn.select("SW3");
			standIn.host.runAction((QuaviLiaAction) standIn.plugin(QuaviLiaAction.class));
			assertEquals("SW3:a", standIn.object("SW3").getProperty("ASSOCIATED ICD(S)"));
			assertTrue(standIn.storedICDs().stream().anyMatch(xml -> xml.contains(" name=\"SW3\"") && xml.contains(" revision=\"a\"")));
		}
	}
}
