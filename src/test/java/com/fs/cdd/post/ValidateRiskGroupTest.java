/*
 * Checks ValidateRiskGroup on its own: the person checks against seeded tscl, tcty and tocp rows,
 * and classifyRiskGroup, which turns risk flags into a group, a launder flag and comma-joined
 * reason texts.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import com.fs.kyc.library.ValidateRiskGroup;

/** The KYC risk rules KYFP100 grades with. */
class ValidateRiskGroupTest {
	private final ValidateRiskGroup valid = new ValidateRiskGroup();

	@Test
	void personRisksAgainstTheReferenceLists() throws Exception {
		Db.fresh();
		Db.exec("insert into tscl values ('W1', 'Mr', 'John', 'Doe', 'Nai', 'Somchai', 'Jaidee')",
				"insert into tcty (countrycode, type) values ('IR', '2')", "insert into tcty (countrycode, type) values ('TH', '0')",
				"insert into tocp (occpcode, riskflag) values ('GEM', '1')", "insert into tocp (occpcode, riskflag) values ('TCH', '0')");
		assertTrue(valid.isCardidRisk("W1"));
		assertFalse(valid.isCardidRisk("W2"));
		// A blank card id is not a hit, although it is checked against a list that holds W1.
		assertFalse(valid.isCardidRisk(" "));
		// The second and third arguments are matched against the last two name columns of tscl,
		// and the fifth and sixth against its second and third columns.
		assertTrue(valid.isNameRisk("", "Somchai", "Jaidee", "", "", ""));
		assertTrue(valid.isNameRisk("", "", "", "", "John", "Doe"));
		// A hit needs both names of one pair. One matching name in each pair is not enough.
		assertFalse(valid.isNameRisk("", "Somchai", "Other", "", "John", ""));
		assertTrue(valid.isCountryRisk("IR"));
		assertFalse(valid.isCountryRisk("TH"));
		assertTrue(valid.isOccupationRisk("GEM"));
		assertFalse(valid.isOccupationRisk("TCH"));
		assertTrue(valid.isPoliticalRisk("1"));
		assertFalse(valid.isPoliticalRisk("0"));
		// Only "1" counts as political risk: "0" does not, and null does not either.
		assertFalse(valid.isPoliticalRisk(null));
	}

	/**
	 * Only the card id risk, the country risk, launder, doccomplete and the country type vary.
	 * Every other flag is "0", except the thirteenth argument, which is "1".
	 */
	private Hashtable classify(String cardid, String country, String launder, String doccomplete, String ctytype) {
		return valid.classifyRiskGroup(cardid, "", country, "", "", launder, "0", "0", "0", doccomplete, "0", "0", "1", ctytype);
	}

	@Test
	void riskGroups() {
		// With no risk the group is 1. launder comes back as the text "false", and both reason
		// texts are empty; doccomplete "1" adds no reason.
		Hashtable none = classify("", "", "0", "1", "");
		assertEquals("1", none.get("riskgroup"));
		assertEquals("false", none.get("launder"));
		assertEquals("", none.get("questionnairerisk"));
		assertEquals("", none.get("rulerisk"));

		assertEquals("3", classify("Customer", "", "0", "1", "").get("riskgroup"));
		// launder "1" raises a country risk that alone gives group 2, as the next line shows, to
		// group 3.
		Hashtable launder = classify("", "Spouse", "1", "1", "");
		assertEquals("3", launder.get("riskgroup"));
		assertEquals("true", launder.get("launder"));

		assertEquals("2", classify("", "Spouse", "0", "1", "").get("riskgroup"));
		// Setting the eighth and twelfth arguments to 1 and doccomplete to 0 gives three
		// questionnaire reasons and group 2.
		Hashtable questionnaire = valid.classifyRiskGroup("", "", "", "", "", "0", "0", "1", "0", "0", "0", "1", "1", "");
		assertEquals("2", questionnaire.get("riskgroup"));
		assertEquals("Avoidface,Amlquestion,Doccomplete", questionnaire.get("questionnairerisk"));
		// A country type of 2 alone gives group 2, and its reason is kept in rulerisk.
		Hashtable rule = classify("", "", "0", "1", "2");
		assertEquals("2", rule.get("riskgroup"));
		assertEquals("Countrytype 2", rule.get("rulerisk"));
	}
}
