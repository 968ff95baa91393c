/*
 * Stand-in for the page framework's error of a page connector (br.com.prisara.exception).
 */
package br.com.prisara.exception;

public class UserException extends Exception
{
	public UserException(String message)
	{
		super(message);
	}
}
