package test.lava;

/** The fields every Lava message starts with: sequence number, header (2 characters and the type), symbol. */
public class Lava {
	long seq;
	String type, symbol;
}
