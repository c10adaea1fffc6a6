package Z;

import k1.a_2;

/** A provider that builds its value from other providers. */
public interface b_2 extends a_2 {}
