/*
 * Captures all servlet output, from either the writer or the output stream, in one shared
 * in-memory char buffer instead of sending it to the client; toString returns the captured text.
 */
package com.obvelor.lisaint.servlet.filter;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CharResponseWrapper extends HttpServletResponseWrapper {

	private CharArrayWriter output = new CharArrayWriter();

	public String toString() { return output.toString(); }

	public CharResponseWrapper(HttpServletResponse response) { super(response); }

    public PrintWriter getWriter() { return new PrintWriter(output); }

    public ServletOutputStream getOutputStream() { return new MyServletOutputStream(output); }

    class MyServletOutputStream extends ServletOutputStream {

    	CharArrayWriter buffer;
    	
    	public MyServletOutputStream(CharArrayWriter charArrayWriter) {
    		buffer = charArrayWriter;
		}

		/**
		 * Each byte is kept as one char of code 0 to 255 with no charset decoding, so a byte 0xC3
		 * is stored as char 195.
		 */
		public void write(int value) { buffer.write(value & 0xFF); }
    }

}
