package app.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainLogicTest {

    @Test
    public void passwordNeedsEightToSixteenCharactersWithUpperAndLowerCase() {
        assertTrue(MainLogic.isValidPassword("Abcdefgh"));
        assertFalse(MainLogic.isValidPassword("abcdefgh"));
        assertFalse(MainLogic.isValidPassword("ABCDEFGH"));
        assertFalse(MainLogic.isValidPassword("Abcdefg"));
        assertFalse(MainLogic.isValidPassword("Abcdefghijklmnopq"));
    }
}
