/*
 * Stand-in for the page framework's interface of connections to the object database server
 * (br.com.prisara.database.CacheFactoryInterface): a call with a row limit.
 */
package br.com.prisara.database;

public interface CacheFactoryInterface
{
	ResultSet execute(String code, String[] params, int maxsize);
}
