/*
 * x is 1 or 2 after the branches, so only z's _ > 1 fails.
 */
import ixsara.specification.Refinement;

class Join {
	static void join(boolean c) {
		int x;
		if (c)
			x = 1;
		else
			x = 2;
		@Refinement("_ > 0") int y = x;
		@Refinement("_ > 1") int z = x;
	}
}
