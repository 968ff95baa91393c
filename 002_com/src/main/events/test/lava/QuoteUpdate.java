/*
 * Lava.QuoteUpdate event: the inherited seq, type and symbol, then a double bid and a double ask
 * at positions 4 and 5.
 */
package test.lava;

import com.selberix.xep.annotations.*;

@PersistentEvent(name = "Lava.QuoteUpdate", fields = {@Field(name = "seq", position = 1), @Field(name = "type", position = 2), @Field(name = "symbol", position = 3), @Field(name = "bid", position = 4), @Field(name = "ask", position = 5)})
public class QuoteUpdate extends Lava {
	double bid;
	double ask;
}
