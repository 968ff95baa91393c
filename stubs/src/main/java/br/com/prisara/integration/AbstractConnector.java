/*
 * Stand-in for the page framework's base of page connectors (br.com.prisara.integration): the
 * framework calls execute with the page's variables, its database aliases and its headers.
 */
package br.com.prisara.integration;

import br.com.prisara.exception.UserException;
import br.com.prisara.util.WIMap;

public abstract class AbstractConnector
{
	public abstract void execute(WIMap wiMap, DatabaseAliases databases, InterfaceHeaders headers) throws UserException;
}
