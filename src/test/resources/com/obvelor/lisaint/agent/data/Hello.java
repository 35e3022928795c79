/*
 * An empty package-private class with no members.
 */
package com.obvelor.lisaint.agent.data;

class Hello
{
}
