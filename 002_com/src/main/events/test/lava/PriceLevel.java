/*
 * Lava.PriceLevel event: the inherited seq, type and symbol, plus a double array prices at
 * position 4, declared with cardinality 3.
 */
package test.lava;

import com.selberix.xep.annotations.*;

@PersistentEvent(name = "Lava.PriceLevel", fields = {@Field(name = "seq", position = 1), @Field(name = "type", position = 2), @Field(name = "symbol", position = 3), @Field(name = "prices", position = 4)})
public class PriceLevel extends Lava {
	@Cardinality(3)
	double[] prices;
}
