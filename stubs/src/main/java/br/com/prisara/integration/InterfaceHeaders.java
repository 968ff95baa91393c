/*
 * Stand-in for the page framework's response headers of a page (br.com.prisara.integration);
 * connectors here use none of its members.
 */
package br.com.prisara.integration;

public class InterfaceHeaders
{
}
