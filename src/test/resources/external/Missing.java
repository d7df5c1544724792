/*
 * Names a class that does not exist, reported as ExternalClassNotFoundWarning.
 */
import ixsara.specification.*;

@ExternalRefinementsFor("java.util.NoSuchThing")
public interface Missing {
}
