/*
 * Screens candidate names. reject runs an ordered series of checks and returns true at the first
 * one that fails, and accept is its negation. A name must be 2 to 11 ASCII letters with a vowel,
 * where y counts. It must not contain a blanket-banned fragment or a triple letter, must pass
 * several pattern and prefix or suffix rules, and must not exactly equal an entry in BAD_NAMES.
 * The static block sorts that list once so the final binary search works, and all state is static
 * and read-only after class loading.
 */
package com.dalrodor.wyvern.accounts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class BadNames {

    /**
     * Anchored whole-string check that allows only the letters a to z in either case. Digits,
     * spaces, underscores and accented letters are rejected, as are names of one letter or of
     * twelve or more.
     */
    private static final Pattern LENGTH = Pattern.compile("^[a-z]{2,11}$", Pattern.CASE_INSENSITIVE);
	/**
	 * Y counts as a vowel, so a name like xyz passes this check.
	 */
	private static final Pattern VOWEL = Pattern.compile(".*[aeiouy].*", Pattern.CASE_INSENSITIVE);

	/**
	 * The backreference \1\1 requires the same letter three times in a row, and the leading and
	 * trailing .* let matches() find it anywhere, e.g. the zzz in buzzz.
	 */
	private static final Pattern LETTERS_3X = Pattern.compile(".*([a-z])\\1\\1.*", Pattern.CASE_INSENSITIVE);
	/**
	 * Used with matches(), so it applies only to four-letter names of exactly this shape.
	 */
	private static final Pattern RACISM = Pattern.compile("n[aiy]gg", Pattern.CASE_INSENSITIVE);
	/**
	 * With matches(), the whole name must be gay, fag or phag plus exactly one trailing character,
	 * so four or five letters in total.
	 */
	private static final Pattern HOMOPHOBIA = Pattern.compile("(gay|(f|ph)ag).$", Pattern.CASE_INSENSITIVE);
	/**
	 * Used with find(), so each fragment is rejected anywhere inside a name, not only as a whole
	 * word.
	 */
	private static final Pattern BLANKET = Pattern.compile(String.join("|",
			"cock", "cunt",
			"dick", "douche",
			"fuck", "hitler",
			"kids","nigg",
			"pucci", "puccy",
			"pussy", "rape", "rapin",
			"shit"), Pattern.CASE_INSENSITIVE);

	/**
	 * Exact-match list. Unlike BLANKET, an entry here rejects only a name equal to it after
	 * lowercasing, so knight is rejected but knightly is not. The entries are lowercase to match
	 * the lowercased candidate.
	 */
	private static final List<String> BAD_NAMES = Arrays.asList(
			"anal","anilingus","anus","arsehole","ass","asshole","asslick","assmunch","asswhipe","asswipe","autoerotic","babeland","babybatter","ballgag","ballgravy","balllicking","balls","ballsack","bangbros","bareback","barelylegal","barenaked","bastardo","bastinado","bbw","bdsm","beaver","bestiality","bicurious","bigblack","bigbreasts","bigknockers","bigtits","bimbo","binlad","biotch","birdlock","bitch","blackcock","blondeaction","blondeon","blowj","blowme","blowyourl","bluewaffle","blumpkin","bollocks","bondage","boner","boob","bootycall","brownshowers","brunetteaction","bukkake","bulldyke","bulletvibe","bunghole","busty","butt","buttcheeks","butthole","cameltoe","camgirl","camslut","camwhore","carpetmuncher","cex","chink","chocolaterosebuds","circlejerk","clevelandsteamer","clit","clitoris","cloverclamps","clusterfuck","cock","cocks","coprolagnia","coprophilia","cornhole","crap","cum","cumming","cunnilingus","cunt","darkie","daterape","deepthroat","dick","dike","dildo","dirtypillows","dirtysanchez","doggiestyle","doggystyle","dogstyle","dolcett","domination","dominatrix","dommes","donkeypunch","doubledong","doublepen","douche","dpaction","eatmyass","ecchi","ejaculation","erotic","erotism","escort","ethicalslut","eunuch","fag","faggot","fart","fauck","fecal","felch","fellatio","feltch","femalesquirting","femdom","fgt","figging","fingering","fisting","fker","fme","fock","footfetish","footjob","frotting","fuck","fuckbuttons","fucking","fudgepack","fuk","futanari","fvck","fyou","gangbang","gay","gaysex","genitals","giantcock","girlon","girlontop","girlsgonewild","goatcx","goatse","gokkun","goldenshower","goodpoop","googirl","goregasm","grope","groupsex","gspot","guro","handjob","hardcore","hardon","hentai","hitler","homo","homoerotic","honkey","hooker","hotchick","howtokill","howtomurder","hugefat","humping","incest","intercourse","jackmeoff","jackoff","jailbait","jerkoff","jigaboo","jiggaboo","jiggerboo","jizz","juggs","kids","kike","kinbaku","kinkster","kinky","kissmy","knobbing","lemonparty","lickme","lolita","lovemaking","makemecome","malesquirting","masterbat","masturbate","menageatrois","milf","mofo","motherfucker","moundofvenus","mrhands","muffdiver","muffdiving","nambla","nawashi","nazi","negro","neonazi","nigg","nigga","nigger","nignog","nimphomania","nipple","nipples","nlgg","nsfwimages","nude","nudity","nuts","nympho","nymphomania","octopussy","omorashi","oneguyonejar","orgasm","orgy","paedophile","panties","panty","pedobear","pedophile","pegging","penis","phonesex","pieceof","piis","pimp","piss","pissing","pisspig","pleasure","polesmoker","ponyplay","poof","poop","poopchute","porn","porno","pornography","princealbert","pthc","pube","pubes","puss","pussy","queaf","queef","queer","raghead","ragingboner","rape","raping","rapist","rectum","retard","reversecowgirl","rimjob","rimming","rosypalm","rustytrombone","sadism","scat","schlong","scissoring","scum","semen","sex","sexo","sexy","shavedbeaver","shavedpussy","sheit","shemale","shet","shibari","shiet","shit","shiz","shlt","shota","shrimping","shyt","slanteye","slut","smut","snatch","snot","snowballing","sodomize","sodomy","sperm","spic","spooge","spreadlegs","strapon","strappado","stripclub","styledoggy","suck","suicidegirls","suk","sultrywomen","swastika","swinger","taintedlove","tastemy","teabag","threesome","throating","tiedup","tightwhite","tiits","tit","tits","titties","titty","tongueina","topless","tosser","towelhead","tranny","tribadism","tubgirl","turd","tushy","twat","twink","twinkie","twogirls","undressing","upskirt","urethra","urophilia","vagg","vagin","venusmound","vibrator","violetblue","violetwand","vorarephilia","voyeur","vulva","wank","wdf","wetback","wetdream","whitepower","whore","womenrapping","wrappingmen","wrinkledstarfish","wtf","yaoi","yellowshowers","yiffy","zoophilia","biteme","blows","bong","booge","canabis","cannabis","chick","christ","drug","drunk","dont","dood","dude","face","finger","freak","girl","guy","haha","ihate","ilove","jesus","jew","islam","muslim","moslem","hadith","fatwah","haram","kill","marijuana","newb","nubie","noob","player","please","plz","pothead","potty","puke","pwn","rolf","rull","smell","spam","stoned","stoner","stupid","toilet","sux","woot","your","warrior","fighter","midget","dwarv","elve","mage","knight","pally","archer","paladin","azn","death","sword","blade","metal","dbz","doom","pyro","shadow","claws","bigb","yomama","urmom","urdad","mutha","phuk","phuck","wacker","joe","spawn","satan","wood","killer","murder","admin","mod","moderator","dev","wizard","wizzard","wyvern","donald","thedonald","hillary","hilary","barack","barrack","obama","osama","binladen","pence","mikepence");

	static {
		// binarySearch requires ascending order, and the list is not written fully in order
		// (biteme follows zoophilia), so it is sorted in place once here. Arrays.asList permits
		// this because sorting only sets elements.
		Collections.sort(BAD_NAMES);
	}

	public static boolean accept(String name) {
		// Plain negation of reject, so every rule there applies unchanged.
		return !reject(name);
	}

	/**
	 * Checks run in order, and the first hit returns true. After LENGTH, the candidate is
	 * lowercased so the lowercase literals and the case-sensitive endsWith, contains and binary
	 * search compare correctly. Trace for knightly: it has 8 letters and vowels, no banned
	 * fragment or triple, fails none of the pattern or affix rules, and is absent from BAD_NAMES,
	 * so the final binarySearch returns a negative index and reject returns false.
	 */
	public static boolean reject(String candidate) {

		// Reject a null or blank string
		if (StringUtils.isBlank(candidate)) {
			// Handles null, empty and all-whitespace input before any regex runs on it.
			return true;
		}

		// Name must contain no whitespace, must be between 2 and 11 letters and no numbers or special characters
		if (!LENGTH.matcher(candidate).matches()) {
			return true;
		}

		// Convert to all lower case now
		candidate = candidate.toLowerCase();

		// Name must contain a vowel
		if (!VOWEL.matcher(candidate).matches()) {
			return true;
		}

		// Reject explicit words that could embed themselves in other words
		if (BLANKET.matcher(candidate).find()) {
			return true;
		}

		// Name must not contain any 3 consecutive repeating letters
		if (LETTERS_3X.matcher(candidate).matches()) {
			// Example: buzzz contains zzz and is rejected here even though every earlier check
			// passed.
			return true;
		}

		// Name must not be a variation of "nagg" or "nigg"
		if (RACISM.matcher(candidate).matches()) {
			return true;
		}

		// Name must not be a variation of "gay" or "fag" followed by one letter
		if (HOMOPHOBIA.matcher(candidate).matches()) {
			return true;
		}

		// Disallow names ending in "boi", "gay" or "fag"
		if (candidate.endsWith("boi") || candidate.endsWith("gay") || candidate.endsWith("fag")) {
			// These suffix checks work at any length, unlike HOMOPHOBIA, so a longer name ending
			// in gay or fag is caught here.
			return true;
		}

		// Disallow common porn and generally inappropriate things
		if (candidate.startsWith("xx") || candidate.endsWith("xx") ||
				candidate.contains("fxxk") || candidate.contains("fook")) {
			return true;
		}

		// Blanket reject the word "trump"
		if (candidate.contains("trump")) {
			return true;
		}

		// Search the hard-coded list for an exact match for this username (username must match the entire word)
		return Collections.binarySearch(BAD_NAMES, candidate) >= 0;

	}
}
