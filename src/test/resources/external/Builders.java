import ixsara.specification.*;

@ExternalRefinementsFor("java.lang.AbstractStringBuilder")
@Ghost("int size")
interface BuilderRefinements {
	@StateRefinement(to = "size(this) == capacity")
	void AbstractStringBuilder(int capacity);

	@Refinement("_ == size(this)")
	int capacity();
}

class Builders {
	static void sizes() {
		@Refinement("_ == 16") int a = new StringBuilder().capacity();
		@Refinement("_ == 5") int b = new StringBuilder(5).capacity();
		@Refinement("_ == 6") int c = new StringBuilder(5).capacity();
	}
}
