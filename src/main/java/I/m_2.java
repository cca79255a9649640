/*
 * Abstract holder built from an owner, a list whose non-emptiness is checked first, a base object
 * and optional extras; subclasses supply the three abstract methods.
 */
package I;

import A.S_2;

import C1.I_2;

import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

public abstract class m_2 {

    public final x.o_2 h;
    public final j_2 l;
    public final List k;
    public final I_2 i;
    public final long j;

    public m_2(x.o_2 owner, List list, s_2 base, List extras) {
        s1.f_2.i(!list.isEmpty());
        this.h = owner;
        this.i = I_2.j(list);
        // A null extras argument becomes an empty list, so k is never null.
        this.k = extras == null ? Collections.emptyList() : Collections.unmodifiableList(extras);
        // Runs after h, i and k are set, so base sees them, while l and j are still unset.
        this.l = base.a(this);
        this.j = S_2.U(base.c, 1000000L, base.b, RoundingMode.DOWN);
    }

    public abstract H.j_2 c();

    public abstract j_2 d();

    public abstract String a();
}
