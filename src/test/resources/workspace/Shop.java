/*
 * Value-refinement cases for the verifier tests: a refined static field, refined parameters and
 * returns, an alias, unsatisfiable and malformed refinements, and writes to a local and to an
 * instance field. Each failing line is one entry in valueRefinements' expected list, while u, the
 * guarded k and the empty refinements report nothing.
 */
import ixsara.specification.Refinement;
import ixsara.specification.RefinementAlias;

@RefinementAlias("Percentage(int p) { 0 <= p && p <= 100 }")
public class Shop {
	@Refinement("_ >= 0")
	static int stock = 3;

	@Refinement("_ >= 0")
	static int total(@Refinement("price > 0") int price, @Refinement("count >= 0") int count) {
		return price + count;
	}

	@Refinement("_ < 0")
	static int negative() {
		return 1;
	}

	static int copy(int n) {
		@Refinement("_ > 0") int h = n;
		return h;
	}

	static void never(@Refinement("x > 0 && x < 0") int x) { }

	static void run() {
		@Refinement("_ > 10") int a = 5;
		// -3 breaks price > 0 at the call itself.
		int t = total(-3, 2);
		@Refinement("_ >= 0") int u = total(4, 2);
		@Refinement("_ > 5") int y = total(1, 1);
		@Refinement("Percentage(_)") int p = 120;
		@Refinement("Percentage(_, 1)") int q = 5;
		@Refinement("_ > ") int r = 1;
		@Refinement("zzz > 0") int s = 1;
		@Refinement("_ + 1") int v = 1;
		stock = -1;
		int w = 7;
		// w becomes 7 - 10 = -3, so z's _ >= 0 fails, but k inside w < 0 holds.
		w = w - 10;
		@Refinement("_ >= 0") int z = w;
		if (w < 0) {
			@Refinement("_ < 0") int k = w;
		}
	}

	@Refinement("")
	int size;

	@Refinement("_ >= 0")
	int cash;

	void spend(int amount) {
		cash = cash - amount;
	}

	@Refinement("")
	static int any(@Refinement("") int x) {
		@Refinement("") int e = x;
		return e;
	}

	@ixsara.specification.ExternalRefinementsFor("")
	interface Unnamed { }
}
