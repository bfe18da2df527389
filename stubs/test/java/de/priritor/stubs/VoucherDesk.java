// Part of the tunnel server stand-in: answers the voucher dialog (frame 27) from the voucher table of its settings.
package de.priritor.stubs;

import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.ems.VoucherCode;
import de.priritor.utils.Charsets;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings: vouchers (entries code;TypeDuration;status;date, date in seconds, separated by ','),
 * carnets (entries label:code+code, separated by ','), user. Commands and replies:
 * LIST label / REPLY LIST label, OK and the carnet's vouchers (or ERROR NO_SUCH_TRANSACTION);
 * INFO code... / REPLY INFO and a line per code (an unknown code comes back INVALID);
 * USE user code / REPLY USE code, OK (the voucher is then USED) or ERROR with the reason;
 * ANDROID_IAP_PAYMENT user, CLID, purchase, signature / REPLY ANDROID_IAP_PAYMENT BAD_SIGNATURE,
 * as no store key is here to verify a purchase with (ERROR for another user or a malformed one).
 * A VALID voucher whose date has passed is reported EXPIRED.
 */
public class VoucherDesk {
	final Map<String, VoucherCode> vouchers = new LinkedHashMap<String, VoucherCode>();
	final Map<String, String[]> carnets = new LinkedHashMap<String, String[]>();
	final String user;

	public VoucherDesk(Properties cfg) {
		user = cfg.getProperty("user").toLowerCase();
		for (String e : Misc.StringSplit(cfg.getProperty("vouchers", ""), ','))
			if (!e.trim().isEmpty())
				vouchers.put(e.trim().substring(0, e.trim().indexOf(';')), new VoucherCode(e.trim()));
		for (String e : Misc.StringSplit(cfg.getProperty("carnets", ""), ','))
			if (e.contains(":"))
				carnets.put(e.substring(0, e.indexOf(':')).trim(), e.substring(e.indexOf(':') + 1).trim().split("\\+"));
	}

	/** The reply to one request, or null for a command the server does not know. */
	public synchronized String reply(String request) {
		String[] l = Misc.StringSplit(request, '\n');
		String arg = l.length > 1 ? l[1].trim() : "";
		switch (l[0]) {
		case "LIST":
			String[] codes = carnets.get(arg);
			StringBuilder sb = new StringBuilder("REPLY LIST\n" + arg + (codes == null ? "\nERROR NO_SUCH_TRANSACTION" : "\nOK"));
			for (int i = 0; codes != null && i < codes.length; i++)
				sb.append('\n').append(line(codes[i]));
			return sb.toString();
		case "INFO":
			sb = new StringBuilder("REPLY INFO");
			for (int i = 1; i < l.length; i++)
				if (!l[i].trim().isEmpty())
					sb.append('\n').append(line(l[i].trim()));
			return sb.toString();
		case "USE":
			String code = l.length > 2 ? l[2].trim() : "";
			VoucherCode vc = vouchers.get(code);
			int status = vc == null ? VoucherCode.INVALID : status(vc);
			String r = !user.equals(arg) ? "NO_SUCH_USER" : status == VoucherCode.USED ? "VOUCHER_ALREADY_USED"
				: status == VoucherCode.EXPIRED ? "VOUCHER_NO_LONGER_VALID" : status != VoucherCode.VALID ? "NO_SUCH_VOUCHER" : null;
			if (r == null)
				vc.setStatus(VoucherCode.USED);
			return "REPLY USE\n" + code + "\n" + (r == null ? "OK" : "ERROR " + r);
		case "ANDROID_IAP_PAYMENT":
			boolean wellFormed = l.length > 4 && user.equals(Misc.StringSplitWhitespace(arg)[0].toLowerCase());
			try {
				wellFormed = wellFormed && new String(MyBase64.base64ToByteArray(l[3]), Charsets.UTF_8).contains("\"purchaseToken\"")
					&& MyBase64.base64ToByteArray(l[4]).length > 0;
			} catch (IllegalArgumentException e) {
				wellFormed = false;
			}
			return "REPLY ANDROID_IAP_PAYMENT\n" + (wellFormed ? "BAD_SIGNATURE" : "ERROR");
		default:
			return null;
		}
	}

	int status(VoucherCode vc) {
		return vc.status == VoucherCode.VALID && vc.date != 0 && vc.date < System.currentTimeMillis() / 1000 ? VoucherCode.EXPIRED : vc.status;
	}

	String line(String code) {
		VoucherCode vc = vouchers.get(code);
		return vc == null ? code + ";?0;" + VoucherCode.INVALID + ";0" : vc.code + ';' + vc.type + vc.duration + ';' + status(vc) + ';' + vc.date;
	}
}
