/* Stand-in for the card terminal SDK's device-ability requests, which the app never sends (see JTNetPosManager). */
package net.jt.pos.data.spinner.code;

public interface AbilityCode extends RequestCode {
}
