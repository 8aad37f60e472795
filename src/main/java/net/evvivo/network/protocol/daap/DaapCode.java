/*
 * Enumerates four-character DAAP tags, each with a type number and a dotted name, and maps each
 * tag's 32-bit big-endian value back to its constant. DaapFrameHeader uses containsCode and
 * fromCode to accept a header's tag. It treats type 12 as a container whose content is not
 * buffered along with the header. The invd code is the type a frame gets when its header is
 * rejected.
 */
package net.evvivo.network.protocol.daap;

import java.util.HashMap;
import java.util.Map;

import net.evvivo.network.protocol.ByteUtils;

/**
 * List of DAAP item and container codes and types.
 */
public enum DaapCode {

	// DMAPCode

	mdcl("mdcl", 12, "dmap.dictionary"),

	/**
	 * The code field for mstt is its bytes 6D 73 74 74 read big-endian, giving 0x6D737474, which
	 * is what a header's first four bytes must equal.
	 */
	mstt("mstt", 5, "dmap.status"),

	miid("miid", 5, "dmap.itemid"),

	minm("minm", 9, "dmap.itemname"),

	mikd("mikd", 1, "dmap.itemkind"),

	mper("mper", 7, "dmap.persistentid"),

	/**
	 * Type 12: a header carrying this tag makes the frame a container, so feed stops after the 8
	 * header bytes.
	 */
	mcon("mcon", 12, "dmap.container"),

	mcti("mcti", 5, "dmap.containeritemid"),

	mpco("mpco", 5, "dmap.parentcontainerid"),

	msts("msts", 9, "dmap.statusstring"),

	mimc("mimc", 5, "dmap.itemcount"),

	mctc("mctc", 5, "dmap.containercount"),

	mrco("mrco", 5, "dmap.returnedcount"),

	mtco("mtco", 5, "dmap.specifiedtotalcount"),

	mlcl("mlcl", 12, "dmap.listing"),

	mlit("mlit", 12, "dmap.listingitem"),

	mbcl("mbcl", 12, "dmap.bag"),

	msrv("msrv", 12, "dmap.serverinforesponse"),

	msau("msau", 1, "dmap.authenticationmethod"),

	mslr("mslr", 1, "dmap.loginrequired"),

	mpro("mpro", 11, "dmap.protocolversion"),

	apro("apro", 11, "daap.protocolversion"),

	msal("msal", 1, "dmap.supportsuatologout"),

	msup("msup", 1, "dmap.supportsupdate"),

	mspi("mspi", 1, "dmap.supportspersistentids"),

	msex("msex", 1, "dmap.supportsextensions"),

	msbr("msbr", 1, "dmap.supportsbrowse"),

	msqy("msqy", 1, "dmap.supportsquery"),

	msix("msix", 1, "dmap.supportsindex"),

	msrs("msrs", 1, "dmap.supportsresolve"),

	mstm("mstm", 5, "dmap.timeoutinterval"),

	msdc("msdc", 5, "dmap.databasescount"),

	mccr("mccr", 12, "dmap.contentcodesresponse"),

	mcnm("mcnm", 5, "dmap.contentcodesnumber"),

	mcna("mcna", 9, "dmap.contentcodesname"),

	mcty("mcty", 3, "dmap.contentcodestype"),

	mlog("mlog", 12, "dmap.loginresponse"),

	mlid("mlid", 5, "dmap.sessionid"),

	mupd("mupd", 12, "dmap.updateresponse"),

	musr("musr", 5, "dmap.serverrevision"),

	muty("muty", 1, "dmap.updatetype"),

	mudl("mudl", 12, "dmap.deletedidlisting"),

	mdbk("mdbk", 5, "dmap.databasesharetype"),

	meds("meds", 5, "dmap.editcommandssupported"),

	// DAAPCode

	avdb("avdb", 12, "daap.serverdatabases"),

	abro("abro", 12, "daap.databasebrowse"),

	abal("abal", 12, "daap.browsealbumlistung"),

	abar("abar", 12, "daap.browseartistlisting"),

	abcp("abcp", 12, "daap.browsecomposerlisting"),

	abgn("abgn", 12, "daap.browsegenrelisting"),

	adbs("adbs", 12, "daap.databasesongs"),

	asal("asal", 9, "daap.songalbum"),

	asar("asar", 9, "daap.songartist"),

	asaa("asaa", 9, "daap.songalbumartist"),

	asbt("asbt", 3, "daap.songsbeatsperminute"),

	asbr("asbr", 3, "daap.songbitrate"),

	ascm("ascm", 9, "daap.songcomment"),

	asco("asco", 1, "daap.songcompilation"),

	asda("asda", 10, "daap.songdateadded"),

	asdm("asdm", 10, "daap.songdatemodified"),

	asdc("asdc", 3, "daap.songdisccount"),

	asdn("asdn", 3, "daap.songdiscnumber"),

	asdb("asdb", 1, "daap.songdisabled"),

	aseq("aseq", 9, "daap.songeqpreset"),

	asfm("asfm", 9, "daap.songformat"),

	asgn("asgn", 9, "daap.songgenre"),

	asdt("asdt", 9, "daap.songdescription"),

	asrv("asrv", 1, "daap.songrelativevolume"),

	assr("assr", 5, "daap.songsamplerate"),

	assz("assz", 5, "daap.songsize"),

	asst("asst", 5, "daap.songstarttime"),

	assp("assp", 5, "daap.songstoptime"),

	assn("assn", 9, "daap.sortname"),

	assa("assa", 9, "daap.sortartist"),

	assu("assu", 9, "daap.sortalbum"),

	assl("assl", 9, "daap.sortalbumartist"),

	assc("assc", 9, "daap.sortcomposer"),

	astm("astm", 5, "daap.songtime"),

	astc("astc", 3, "daap.songtrackcount"),

	astn("astn", 3, "daap.songtracknumber"),

	asur("asur", 1, "daap.songuserrating"),

	asyr("asyr", 3, "daap.songyear"),

	asdk("asdk", 1, "daap.songdatakind"),

	asul("asul", 9, "daap.songdataurl"),

	aply("aply", 12, "daap.databaseplaylists"),

	abpl("abpl", 1, "daap.baseplaylist"),

	apso("apso", 12, "daap.playlistsongs"),

	prsv("prsv", 12, "daap.resolve"),

	arif("arif", 12, "daap.resolveinfo"),

	// Apple extended attributes

	aeNV("aeNV", 5, "com.apple.itunes.norm-volume"),

	aeSP("aeSP", 1, "com.apple.itunes.smart-playlist"),

	aePS("aePS", 1, "com.apple.itunes.special-playlist"),

	aeSV("aeSV", 5, "com.apple.itunes.music-sharing-version"),

	ated("ated", 3, "daap.supportsextradata"),

	asgr("asgr", 3, "daap.supportsgroups"),

	aeCs("aeCs", 5, "com.apple.itunes.artworkchecksum"),

	aeMK("aeMK", 1, "com.apple.itunes.mediakind"),

	/**
	 * Differs from aeMK only by letter case, which changes the last byte (6B against 4B), so the
	 * two get distinct map keys.
	 */
	aeMk("aeMk", 1, "com.apple.itunes.extended-media-kind"),

	aeFP("aeFP", 1, "com.apple.itunes.unknown-FP"),

	aeFR("aeFR", 1, "com.apple.itunes.unknown-FR"),

	aeIM("aeIM", 7, "com.apple.itunes.unknown-IM"),

	aeMQ("aeMQ", 1, "com.apple.itunes.unknown-MQ"),

	ceQu("ceQu", 1, "com.apple.itunes.unknown-Qu"),

	aeRM("aeRM", 7, "com.apple.itunes.unknown-RM"),

	aeSL("aeSL", 1, "com.apple.itunes.unknown-SL"),

	aeSR("aeSR", 1, "com.apple.itunes.unknown-SR"),

	aeSX("aeSX", 7, "com.apple.itunes.unknown-SX"),

	aeTr("aeTr", 1, "com.apple.itunes.unknown-Tr"),

	agal("agal", 12, "com.apple.itunes.unknown-al"),

	msed("msed", 1, "com.apple.itunes.unknown-ed"),

	caip("caip", 1, "com.apple.itunes.unknown-ip"),

	caiv("caiv", 1, "com.apple.itunes.unknown-iv"),

	msma("msma", 7, "com.apple.itunes.unknown-ma"),

	msml("msml", 12, "com.apple.itunes.unknown-ml"),

	cmpg("cmpg", 13, "com.apple.itunes.unknown-pg"),

	casa("casa", 5, "com.apple.itunes.unknown-sa"),

	asse("asse", 7, "com.apple.itunes.unknown-se"),

	casu("casu", 1, "com.apple.itunes.unknown-su"),

	cavd("cavd", 1, "com.apple.itunes.unknown-vd"),

	// Invalid and internal markers

	invd("invd", 12, "invalid"),

	eofm("eofm", 12, "endOfMessage"),

	sofm("sofm", 12, "startOfMessage"),

	cntr("cntr", 5, "object.count");

	/**
	 * The four-character tag as written; code is derived from its bytes.
	 */
	public final String codeString;

	/**
	 * Package-private so that DaapFrameHeader can test it for 12.
	 */
	final int codeType;

	public final String codeName;

	/**
	 * Big-endian int of the tag's four bytes, for example 0x6D64636C for mdcl; it serves as the
	 * map key.
	 */
	public final int code;

	/**
	 * Filled in the static block rather than the constructor, because enum constants are built
	 * before this field is initialized, so it would still be null there.
	 */
	private static final Map<Integer, DaapCode> codesByValue = new HashMap<Integer, DaapCode>();

	static {
		for (DaapCode dc : DaapCode.values()) {
			// A duplicate code would replace the earlier entry in the map.
			codesByValue.put(dc.code, dc);
		}
	}

	DaapCode(final String codeString, final int codeType, final String name) {
		this.codeString = codeString;
		this.codeType = codeType;
		this.codeName = name;
		// With an ASCII-compatible default charset, each tag letter is one byte, so readInt32 sees
		// exactly the four tag bytes.
		this.code = ByteUtils.readInt32(codeString.getBytes(), 0);
	}

	/**
	 * Returns null for a value with no entry, so DaapFrameHeader checks containsCode first.
	 */
	public final static DaapCode fromCode(final int code) {
		return codesByValue.get(code);
	}

	public final static boolean containsCode(final int code) {
		return codesByValue.containsKey(code);
	}

}
