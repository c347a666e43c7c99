/* Stand-in for the card terminal SDK's kind of request (see JTNetPosManager). */
package net.jt.pos.data.spinner.code;

public interface RequestCode {
}
