/* Stand-in for the card terminal SDK's payment form (see JTNetPosManager): it turns the page's fields into the
   request message: transaction code (4 bytes), amount, original approval number, original deal date (12 bytes each). */
package net.jt.pos.fragment;

import net.jt.pos.data.spinner.code.ApprovalCode;
import net.jt.pos.data.spinner.code.RequestCode;
import net.jt.pos.utils.StringUtil;

import java.util.Map;

public class ApprovalFragmentQ {

	private Map<String, Object> requestData;

	public void setRequestData(Map<String, Object> requestData) {
		this.requestData = requestData;
	}

	public byte[] getRequestByteArr(RequestCode code) {
		return String.format("%04d%-12.12s%-12.12s%-12.12s", ((ApprovalCode) code).getRequestCode(),
				field("amount"), field("approvalOrgApprovalNo"), field("approvalOrgDealDt")).getBytes(StringUtil.CHARSET);
	}

	private String field(String name) {
		Object value = requestData.get(name);
		return value == null ? "" : value.toString();
	}
}
