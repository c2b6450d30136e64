/*
 * Checks a single sort by AlphaNumComparator covering nulls, case, leading zeros and number
 * values.
 */
package base.comparators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AlphaNumComparatorTest {

	@Test
	void numbersInNamesSortByValueAndNullsFirst() {
		List<String> names = new ArrayList<>(Arrays.asList("ICD10", null, "icd2", "ICD2", "ICD02b", "A"));
		names.sort(new AlphaNumComparator<>());
		// ICD2 precedes icd2 by the final case-sensitive compareTo; icd2 precedes ICD02b, whose
		// leftover b makes it longer.
		assertEquals(Arrays.asList(null, "A", "ICD2", "icd2", "ICD02b", "ICD10"), names);
	}
}
