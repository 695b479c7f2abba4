/*
 * Gathers input constants for sending keys and pointer actions to the remote screen: RFB pointer
 * button bits, modifier masks, X11 keysyms for special keys, and X11 Korean jamo keysyms. Creating
 * an instance fills the static hangul map, which turns each Korean jamo into the Latin key at the
 * same spot on the standard two-set Korean layout; until the first instance exists, hangul is
 * null.
 */
package net.jallanor.PCAny.jallanor;

import java.util.HashMap;

public class Jallanor_defineKeyEvent {

	/**
	 * Pressed is true and released is false, matching the down flag of an RFB key event.
	 */
	public static final boolean	KEY_RELEASE			= false;
	public static final boolean	KEY_PRESSE			= true;

	/**
	 * Each button is one bit of an RFB pointer mask, so buttons held together are ORed: left plus
	 * right is 5, and NONE clears every bit.
	 */
	public static final int		MOUSE_BUTTON_NONE		= 0;
	public static final int		MOUSE_BUTTON_LEFT		= 1;
	public static final int		MOUSE_BUTTON_MIDDLE	= 2;
	public static final int		MOUSE_BUTTON_RIGHT	= 4;

	/**
	 * Wheel movement uses mask bits 3 and 4 (8 and 16).
	 */
	public static final int		MOUSE_BUTTON_SCROLL_UP	= 8;
	public static final int		MOUSE_BUTTON_SCROLL_DOWN	= 16;

	/**
	 * Modifier flags are separate bits that combine by OR, so SHIFT_MASK | CTRL_MASK is 5 and each
	 * is tested with &.
	 */
	public static final int		SHIFT_MASK			= 1;
	public static final int		ALT_MASK			= 2;
	public static final int		CTRL_MASK			= 4;
	/**
	 * META_MASK is 0, so ORing it adds nothing and ANDing with it always gives 0.
	 */
	public static final int		META_MASK			= 0;
	/**
	 * WINDOW_MASK is bit 9 (512), apart from the three low modifier bits.
	 */
	public static final int		WINDOW_MASK			= 512;

	/**
	 * From here on the values are X11 keysyms, the key codes RFB carries; these special keys sit
	 * in the 0xFF00 block.
	 */
	public static final int		VK_BACK_SPACE		= 0xFF08;
	public static final int		VK_TAB				= 0xFF09;
	public static final int		VK_ENTER			= 0xFF0D;
	public static final int		VK_ESCAPE			= 0xFF1B;

	public static final int		VK_LEFT				= 0xFF51;
	public static final int		VK_UP				= 0xFF52;
	public static final int		VK_RIGHT			= 0xFF53;
	public static final int		VK_DOWN				= 0xFF54;

	public static final int		VK_HOME				= 0xFF50;
	public static final int		VK_END				= 0xFF57;
	public static final int		VK_PAGE_UP			= 0xFF55;
	public static final int		VK_PAGE_DOWN		= 0xFF56;

	/**
	 * F1 to F12 are consecutive, so Fn is VK_F1 + (n - 1): F10 is 0xFFBE + 9 = 0xFFC7.
	 */
	public static final int		VK_F1				= 0xFFBE;
	public static final int		VK_F2				= 0xFFBF;
	public static final int		VK_F3				= 0xFFC0;
	public static final int		VK_F4				= 0xFFC1;
	public static final int		VK_F5				= 0xFFC2;
	public static final int		VK_F6				= 0xFFC3;
	public static final int		VK_F7				= 0xFFC4;
	public static final int		VK_F8				= 0xFFC5;
	public static final int		VK_F9				= 0xFFC6;
	public static final int		VK_F10				= 0xFFC7;
	public static final int		VK_F11				= 0xFFC8;
	public static final int		VK_F12				= 0xFFC9;

	public static final int		VK_DELETE			= 0xFFFF;
	public static final int		VK_INSERT			= 0xFF63;

	public static final int		VK_ALT_L			= 0xFFE9;

	public static final int		VK_CTRL_L			= 0xFFE3;
	public static final int		VK_CTRL_R			= 0xFFE4;

	public static final int		VK_SHIFT_L			= 0xFFE1;
	public static final int		VK_SHIFT_R			= 0xFFE2;

	public static final int		VK_LWIN				= 0xFFEB;
	public static final int		VK_RWIN				= 0xFFEC;

	/**
	 * Static but built by the constructor, so each new instance replaces the shared map with a
	 * fresh one of the same content.
	 */
	public static HashMap<Character, Character> hangul = null;

	/**
	 * X11 Hangul control keysyms: the first toggles Hangul input, and the other two switch it on
	 * and off.
	 */
	public static final int		XK_HANGUL				= 0xff31;
	public static final int		XK_Hangul_Start			= 0xff32;
	public static final int		XK_Hangul_End			= 0xff33;

	/**
	 * Consonant keysyms run 0xea1 to 0xebe with gaps where X11 puts compound consonants not
	 * defined here, so they cannot be found by adding an offset to Kiyeog.
	 */
	public static final int		XK_Hangul_Kiyeog		=	 0xea1;  /* Korean character Kiyeog */
	public static final int		XK_Hangul_SsangKiyeog		=  0xea2;  /* Korean character SsangKiyeog */
	public static final int		XK_Hangul_Nieun			=  0xea4;  /* Korean character Nieun */
	public static final int		XK_Hangul_Dikeud		=  0xea7;  /* Korean character Dikeud */
	public static final int		XK_Hangul_SsangDikeud		=  0xea8;  /* Korean character SsangDikeud */
	public static final int		XK_Hangul_Rieul			=  0xea9;  /* Korean character Rieul */
	public static final int		XK_Hangul_Mieum		=  0xeb1;  /* Korean character Mieum */
	public static final int		XK_Hangul_Pieub		=  0xeb2;  /* Korean character Pieub */
	public static final int		XK_Hangul_SsangPieub		=  0xeb3;  /* Korean character SsangPieub */
	public static final int		XK_Hangul_Sios			=  0xeb5;  /* Korean character Sios */
	public static final int		XK_Hangul_SsangSios		=  0xeb6;  /* Korean character SsangSios */
	public static final int		XK_Hangul_Ieung		=  0xeb7;  /* Korean character Ieung */
	public static final int		XK_Hangul_Jieuj		=  0xeb8;  /* Korean character Jieuj */
	public static final int		XK_Hangul_SsangJieuj		=  0xeb9;  /* Korean character SsangJieuj */
	public static final int		XK_Hangul_Cieuc		=  0xeba;  /* Korean character Cieuc */
	public static final int		XK_Hangul_Khieuq		=  0xebb;  /* Korean character Khieuq */
	public static final int		XK_Hangul_Tieut		=  0xebc;  /* Korean character Tieut */
	public static final int		XK_Hangul_Phieuf		=  0xebd;  /* Korean character Phieuf */
	public static final int		XK_Hangul_Hieuh		=  0xebe;  /* Korean character Hieuh */


	/**
	 * Vowel keysyms form one unbroken run, 0xebf for A through 0xed3 for I, 21 values.
	 */
	public static final int		XK_Hangul_A			=  0xebf;  /* Korean character A */
	public static final int		XK_Hangul_AE			=  0xec0;  /* Korean character AE */
	public static final int		XK_Hangul_YA			=  0xec1;  /* Korean character YA */
	public static final int		XK_Hangul_YAE			=  0xec2;  /* Korean character YAE */
	public static final int		XK_Hangul_EO			=  0xec3;  /* Korean character EO */
	public static final int		XK_Hangul_E			=  0xec4;  /* Korean character E */
	public static final int		XK_Hangul_YEO			=  0xec5;  /* Korean character YEO */
	public static final int		XK_Hangul_YE			=  0xec6;  /* Korean character YE */
	public static final int		XK_Hangul_O			=  0xec7;  /* Korean character O */
	public static final int		XK_Hangul_WA			=  0xec8;  /* Korean character WA */
	public static final int		XK_Hangul_WAE			=  0xec9;  /* Korean character WAE */
	public static final int		XK_Hangul_OE			=  0xeca;  /* Korean character OE */
	public static final int		XK_Hangul_YO			=  0xecb;  /* Korean character YO */
	public static final int		XK_Hangul_U			=  0xecc;  /* Korean character U */
	public static final int		XK_Hangul_WEO			=  0xecd;  /* Korean character WEO */
	public static final int		XK_Hangul_WE			=  0xece;  /* Korean character WE */
	public static final int		XK_Hangul_WI			=  0xecf;  /* Korean character WI */
	public static final int		XK_Hangul_YU			=  0xed0;  /* Korean character YU */
	public static final int		XK_Hangul_EU			=  0xed1;  /* Korean character EU */
	public static final int		XK_Hangul_YI			=  0xed2;  /* Korean character YI */
	public static final int		XK_Hangul_I			=  0xed3;  /* Korean character I */



	/**
	 * Fills hangul with 33 entries: 26 lowercase letters give the jamo on each unshifted key, and
	 * the last 7 give shifted jamo as uppercase letters.
	 */
	public Jallanor_defineKeyEvent () {

		hangul = new HashMap<Character, Character>();
		hangul.put('ㅁ', 'a');
		hangul.put('ㅠ', 'b');
		hangul.put('ㅊ', 'c');
		hangul.put('ㅇ', 'd');
		hangul.put('ㄷ', 'e');
		hangul.put('ㄹ', 'f');
		hangul.put('ㅎ', 'g');
		hangul.put('ㅗ', 'h');
		hangul.put('ㅑ', 'i');
		hangul.put('ㅓ', 'j');
		hangul.put('ㅏ', 'k');
		hangul.put('ㅣ', 'l');
		hangul.put('ㅡ', 'm');
		hangul.put('ㅜ', 'n');
		hangul.put('ㅐ', 'o');
		hangul.put('ㅔ', 'p');
		hangul.put('ㅂ', 'q');
		hangul.put('ㄱ', 'r');
		hangul.put('ㄴ', 's');
		hangul.put('ㅅ', 't');
		hangul.put('ㅕ', 'u');
		hangul.put('ㅍ', 'v');
		hangul.put('ㅈ', 'w');
		hangul.put('ㅌ', 'x');
		hangul.put('ㅛ', 'y');
		hangul.put('ㅋ', 'z');
		// ㅃ maps to 'Q', the shifted form of the key whose plain jamo ㅂ maps to 'q'; a jamo with
		// no entry, such as a compound vowel, gets null from get.
		hangul.put('ㅃ', 'Q');
		hangul.put('ㅉ', 'W');
		hangul.put('ㄸ', 'E');
		hangul.put('ㄲ', 'R');
		hangul.put('ㅆ', 'T');
		hangul.put('ㅒ', 'O');
		hangul.put('ㅖ', 'P');

	}

}
