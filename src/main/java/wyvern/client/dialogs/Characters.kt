/*
 * Holds the fixed catalog used for character selection: the playable races, genders and difficulty
 * ratings, descriptive text for each race, and an ordered list of selectable appearances.
 * raceDescription turns a Race into a lowercase key through raceName. It picks a family key for
 * elves, rakshasas and giants, then joins the family paragraph from generics with the race
 * paragraph from specifics. difficulty and sexName are plain lookups. The appearance list can only
 * be read by index through get and size, so its order is the order in which entries are numbered.
 */
package wyvern.client.dialogs

/**
 * A singleton whose maps and list are all built once when the object is initialized and are never
 * changed afterwards, so every call returns results from the same data.
 */
object Characters {
    /**
     * The raceName and difficulty functions are `when` expressions with no else branch, so adding
     * a constant here fails to compile until both get a branch. A new race also needs a specifics
     * key equal to its lowercased display name before raceDescription returns its own paragraph.
     */
    enum class Race { HUMAN, HALFLING, DWARF, LUPINE, 
        NAGA, PIXIE, DARK_ELF, WOOD_ELF, HIGH_ELF,
        RAKSHASA_TIGER, RAKSHASA_LION, RAKSHASA_PANTHER,
        RAKSHASA_LEOPARD, FIRE_GIANT, FROST_GIANT, STORM_GIANT, 
        STONE_GIANT, VAMPIRE 
    }

    /**
     * NONBINARY falls through to the else branch of sexName. In charData it is used only by the
     * single LUPINE entry.
     */
    enum class Gender { MALE, FEMALE, NONBINARY }

    /**
     * Rating returned per race by difficulty; it is not used anywhere else in this object.
     */
    enum class Difficulty { EASIER, NORMAL, HARDER }

    /**
     * One selectable appearance. In most entries scene is the image path with "_64_" inserted
     * after "player_". The LUPINE entry breaks that pattern ("player/player_64_wolf" against
     * "player/wolf"), so the two paths cannot be derived from each other.
     */
    data class CharData(
        val race: Race,
        val gender: Gender,
        val scene: String,
        val image: String
    )

    /**
     * Family-level text keyed by the lowercase names raceDescription derives: "elf", "rakshasa"
     * and "giant" for those families, and the lowercased display name for every other race. The
     * raw triple-quoted strings keep their source line breaks and indentation, which desc
     * collapses before use.
     */
    private val generics: Map<String, String> = mapOf<String, String>(
        "human" to """Humans are a strong, intelligent, adaptable
            race. They have no special powers or abilities, but make
            up for this by advancing in skills faster than other
            races.""",
        "elf" to """Elves, or the Fair Folk, love the trees and
            all that grows from the earth.  Slender and slighter than
            humans, they can move very quickly and are skilled
            archers. All Elves have some ability to see invisible,
            detect traps, and see in the dark.""",
        "dwarf" to """Dwarves are a sturdy folk, shorter than
            humans but more massively built. Dwarves have immunity to
            poison and high magic resistance, and are exceptional at
            armor and weapon appraisal.""",
        "halfling" to """Halflings are small but fierce.  They
            love plentiful food and good jokes. Halflings can move
            silently and hide near-invisibly in shadows.  They are
            skilled with slings and thrown weapons, and are resistant
            to both magic and poison.""",
        "pixie" to """Pixies are a tiny race of winged
            humanoids. Pixies are poorly suited for hand-to-hand
            combat, but they have the most spellcasting power of any
            race. Pixies are immune to slow, paralysis and
            confusion. They fly, regenerate health, see invisible,
            are difficult to hit, attack fast, and can move around
            faster than any other race.""",
        "naga" to """Nagas are an ancient race of intelligent
            serpents. Nagas are magically potent, and have the
            ability to assume other shapes and forms. At high levels
            they may transform into dragons and even more powerful
            creatures.""",
        "rakshasa" to """The Rakshasa are a race of catlike
            humanoids.Their clawed hands are unfit for weapons, but
            can deliver powerful blows.""",
        "giant" to """Giants are towering beings with brutal
            strength and raw power.""",
        "vampire" to """Vampires are powerful, nocturnal Undead
            beings who were once Human. They can shapeshift into bats,
            have a draining bite attack, are powerful at night and
            weak by day, possess many supernatural abilities, and have
            peculiar dietary restrictions.""",
        "lupine" to """Lupines are a wolf-like race with humanoid hands.
            They are adaptable and versatile, good at hybrid builds, and 
            excel at all types of gameplay. Lupines are genderless and
            they hunt in packs, gaining significant bonuses for group play.""" 
    )

    /**
     * Race-level text keyed by the full lowercased display name, such as "rakshasa lion", so keys
     * must match raceName output exactly. Human, halfling and dwarf have no entry here, so their
     * description is only the family paragraph. The lupine text has no indentation on its
     * continuation lines, which makes no difference once spec collapses whitespace.
     */
    private val specifics: Map<String, String> = mapOf(
        "high elf" to """High Elves are among the most powerful
            magic users in the realm, rivaled only by the Pixies.
            Thanks to their iron willpower, High Elves are unusually
            resistant to confusion and paralysis.""",
        "wood elf" to """Wood elves move the fastest, cannot be
            slowed, and fire their bows at enemies automatically. They
            are the best archers in the land.""",
        "dark elf" to """It is said there are other Elves, dark
            and mysterious, who avoid the trees and sunlight almost as
            much as the Elves love and cherish them. These are the
            Dark Elves, great warriors and champions of Chaos. Dark
            elves are keen magic users, and they can wield two weapons
            at once. They have superior darksight, and are immune to
            fear and blindness.""",
        "lupine" to """Lupines possess a powerful bite that increases with level, 
a Howl ability to damage foes, and they can wield any weapon 
or join any guild without incurring any guild penalties.""",
        "naga" to """Nagas are NOT RECOMMENDED for your first
            Wyvern character. They are highly awkward and difficult 
            at first.""",
        "pixie" to """Pixies are a difficult race to play, due
            to being very weak. Consider a different race for your
            first-ever Wyvern character.""",
        "rakshasa lion" to """The Rakshasa Lion is an utterly fearless
            warrior, immune to fear effects. Their iron will makes
            Lions resistant to paralysis, slowing, and confusion.""",
        "rakshasa tiger" to """The Rakshasa Tiger is the most physically
            powerful Raskhasa.""",
        "rakshasa panther" to """Rakshasa Panthers possess the highest
            magical potential of the Rakshasas, equal to that of some
            Elves. They have keen sight in the dark, and are among the
            quickest and quietest of all the races.""",
        "rakshasa leopard" to """Rakshasa Leopards are the fastest and
            hardest to hit among the Rakshasas. They are good at
            avoiding detection, and they possess a special leaping
            ability.""",
        "fire giant" to """Fire Giants have innate immunity to
            fire. They are not magically potent, but they have special
            affinity to the fiery magic of the elemental planes.""",
        "frost giant" to """Frost Giants hail from the icy
            northern wastes.  They are hardy and immune to cold. Frost
            Giants have little magic, but they have been known to
            master the icy energies of the Elemental plane of
            Frost.""",
        "storm giant" to """Storm Giants are naturally attuned to
            the weather, and are never affected by shock or
            atmospheric conditions. Storm giants can harness the
            atmospheric energy around them to fly at will. They have
            the most magical ability of any giant, though most of
            their power derives from the energy
            planes.""",
        "stone giant" to """Stone Giants are the tallest and
            strongest of the giants.  They move and attack slowly, but
            have immense strength and power. Their rock-like skin is
            difficult to injure and grants them immunity to paralysis.
            Like other giants, they are possessed of meager magical
            ability.""",
        "vampire" to """Vampires are probably not a good choice
            for your first Wyvern character.""",
    )

    // Collapses the line breaks and indentation of the raw text into single spaces.
    private fun desc(race: String) =
        generics[race]?.replace(Regex("\\s+"), " ") ?: ""

    /**
     * Same normalization as desc, for the race-level map. A missing key yields "" rather than
     * null, so raceDescription can concatenate without checks. For example, "wood elf" becomes one
     * line beginning "Wood elves move the fastest, cannot be slowed".
     */
    private fun spec(race: String) =
        specifics[race]?.replace(Regex("\\s+"), " ") ?: ""

    /**
     * Produces the family paragraph and the race paragraph separated by one blank line. Each
     * paragraph has already been flattened to a single line, so the "\n\n" added here is the only
     * line break in the result. Example: RAKSHASA_LEOPARD gives "Rakshasa Leopard", then "rakshasa
     * leopard". That contains "rak", so the result is generics["rakshasa"], then "\n\n", then
     * specifics["rakshasa leopard"].
     */
    fun raceDescription(race: Race): String {
        // The same lowName serves as the specifics key and, for races outside the three families,
        // as the generics key. Changing a display name in raceName therefore silently drops that
        // race's text unless the map keys change with it.
        val lowName = raceName(race).lowercase()
        // Checked in order with substring tests. "elf" is tested first, and no display name
        // contains more than one of "elf", "rak" and "giant", so the order never changes the
        // outcome. "dark elf" does not contain "rak", since its letters run d-a-r-k.
        val genName = if (lowName.contains("elf")) "elf"
            else if (lowName.contains("rak")) "rakshasa"
            else if (lowName.contains("giant")) "giant"
            else lowName
        // trim removes the "\n\n" separator when one side is empty. For HUMAN, "human" text +
        // "\n\n" + "" becomes just the human text. If neither map has the key, the result is "".
        return (desc(genName) + "\n\n" + spec(lowName)).trim()
    }

    /**
     * Returns a parenthesized label for MALE and FEMALE. NONBINARY, and any Gender added later,
     * reaches the else branch and gets the empty string.
     */
    fun sexName(gender: Gender) = when (gender) {
        Gender.MALE -> "(male)"
        Gender.FEMALE -> "(female)"
        else -> ""
    }

    /**
     * Display name for each race; the lowercase form of this string is the lookup key
     * raceDescription uses. With no else branch, the compiler requires every Race to be listed.
     */
    fun raceName(race: Race) = when (race) {
        Race.HUMAN            -> "Human"
        Race.HALFLING         -> "Halfling"
        Race.DWARF            -> "Dwarf"
        Race.LUPINE           -> "Lupine"
        Race.NAGA             -> "Naga"
        Race.PIXIE            -> "Pixie"
        // The space in the two-word names matters: "Dark Elf" lowercases to "dark elf", which is
        // the exact specifics key.
        Race.DARK_ELF         -> "Dark Elf"
        Race.WOOD_ELF         -> "Wood Elf"
        Race.HIGH_ELF         -> "High Elf"
        // Every rakshasa name starts with "Rakshasa", which is what routes it to the "rakshasa"
        // family text through the "rak" test.
        Race.RAKSHASA_TIGER   -> "Rakshasa Tiger"
        Race.RAKSHASA_LION    -> "Rakshasa Lion"
        Race.RAKSHASA_LEOPARD -> "Rakshasa Leopard"
        Race.RAKSHASA_PANTHER -> "Rakshasa Panther"
        Race.FIRE_GIANT       -> "Fire Giant"
        Race.FROST_GIANT      -> "Frost Giant"
        Race.STORM_GIANT      -> "Storm Giant"
        Race.STONE_GIANT      -> "Stone Giant"
        Race.VAMPIRE          -> "Vampire"
    }

    /**
     * Exhaustive mapping like raceName, so a new Race must get a rating here to compile. Naga,
     * pixie and vampire, whose specific texts warn against them as a first character, are all
     * HARDER. HIGH_ELF is also HARDER although its text carries no such warning.
     */
    fun difficulty(race: Race) = when (race) {
        Race.HUMAN            -> Difficulty.NORMAL 
        Race.HALFLING         -> Difficulty.NORMAL 
        Race.DWARF            -> Difficulty.EASIER 
        Race.LUPINE           -> Difficulty.EASIER 
        Race.NAGA             -> Difficulty.HARDER 
        Race.PIXIE            -> Difficulty.HARDER 
        Race.DARK_ELF         -> Difficulty.NORMAL 
        Race.WOOD_ELF         -> Difficulty.NORMAL 
        Race.HIGH_ELF         -> Difficulty.HARDER 
        Race.RAKSHASA_TIGER   -> Difficulty.EASIER 
        Race.RAKSHASA_LION    -> Difficulty.EASIER 
        Race.RAKSHASA_LEOPARD -> Difficulty.NORMAL 
        Race.RAKSHASA_PANTHER -> Difficulty.NORMAL 
        Race.FIRE_GIANT       -> Difficulty.EASIER 
        Race.FROST_GIANT      -> Difficulty.EASIER 
        Race.STORM_GIANT      -> Difficulty.EASIER 
        Race.STONE_GIANT      -> Difficulty.EASIER 
        Race.VAMPIRE          -> Difficulty.HARDER 
    }

    /**
     * 45 appearances in a fixed order. There are twelve HUMAN entries alternating female and male.
     * Each other race then has a female entry followed by a male one, and the single NONBINARY
     * LUPINE entry comes last. Reordering, inserting or removing entries changes the index that
     * get returns for every later position.
     */
    private val charData = listOf(
        CharData(
            Race.HUMAN,
            Gender.FEMALE,
            "player/player_64_barbarian_female2", 
            "player/player_barbarian_female2"
        ),
        CharData(
            Race.HUMAN,
            Gender.MALE,
            "player/player_64_barbarian2", 
            "player/player_barbarian2"
        ),
        CharData(
            Race.HUMAN,
            Gender.FEMALE,
            "player/player_64_female_monk", 
            "player/player_female_monk"
        ),
        CharData(
            Race.HUMAN,
            Gender.MALE,
            "player/player_64_barbarian", 
            "player/player_barbarian"
        ),
        CharData(
            Race.HUMAN,
            Gender.FEMALE,
            "player/player_64_female_rogue", 
            "player/player_female_rogue"
        ),
        CharData(
            Race.HUMAN,
            Gender.MALE,
            "player/player_64_priest", 
            "player/player_priest"
        ),
        CharData(
            Race.HUMAN,
            Gender.FEMALE,
            "player/player_64_wizardess", 
            "player/player_wizardess"
        ),
        CharData(
            Race.HUMAN,
            Gender.MALE,
            "player/player_64_darkmage", 
            "player/player_darkmage"
        ),
        CharData(
            Race.HUMAN,
            Gender.FEMALE,
            "player/player_64_wizard_female2",
            "player/player_wizard_female2"
        ),
        CharData(
            Race.HUMAN,
            Gender.MALE,
            "player/player_64_wizard2",
            "player/player_wizard2"
        ),
        CharData(
            Race.HUMAN,
            Gender.FEMALE,
            "player/player_64_priest_female2",
            "player/player_priest_female2"
        ),
        CharData(
            Race.HUMAN,
            Gender.MALE,
            "player/player_64_priest2",
            "player/player_priest2"
        ),
        CharData(
            Race.HALFLING,
            Gender.FEMALE,
            "player/player_64_femalehalfling", 
            "player/player_femalehalfling"
        ),
        CharData(
            Race.HALFLING,
            Gender.MALE,
            "player/player_64_halfling", 
            "player/player_halfling"
        ),
        CharData(
            Race.DWARF,
            Gender.FEMALE,
            "player/player_64_dwarven_female", 
            "player/player_dwarven_female"
        ),
        CharData(
            Race.DWARF,
            Gender.MALE,
            "player/player_64_dwarf", 
            "player/player_dwarf"
        ),
        CharData(
            Race.NAGA,
            Gender.FEMALE,
            "player/player_64_female_naga", 
            "player/player_female_naga"
        ),
        CharData(
            Race.NAGA,
            Gender.MALE,
            "player/player_64_male_naga", 
            "player/player_male_naga"
        ),
        CharData(
            Race.PIXIE,
            Gender.FEMALE,
            "player/player_64_pixie_female", 
            "player/player_pixie_female"
        ),
        CharData(
            Race.PIXIE,
            Gender.MALE,
            "player/player_64_pixie", 
            "player/player_pixie"
        ),
        CharData(
            Race.HIGH_ELF,
            Gender.FEMALE,
            "player/player_64_elven_female", 
            "player/player_elven_female"
        ),
        CharData(
            Race.HIGH_ELF,
            Gender.MALE,
            "player/player_64_elven_male", 
            "player/player_elven_male"
        ),
        CharData(
            Race.WOOD_ELF,
            Gender.FEMALE,
            "player/player_64_female_green_elf", 
            "player/player_female_green_elf"
        ),
        CharData(
            Race.WOOD_ELF,
            Gender.MALE,
            "player/player_64_green_elf_archer", 
            "player/player_green_elf_archer"
        ),
        CharData(
            Race.DARK_ELF,
            Gender.FEMALE,
            "player/player_64_drow_female", 
            "player/player_drow_female"
        ),
        CharData(
            Race.DARK_ELF,
            Gender.MALE,
            "player/player_64_drow_male", 
            "player/player_drow_male"
        ),
        CharData(
            Race.RAKSHASA_TIGER,
            Gender.FEMALE,
            "player/player_64_tiger_female", 
            "player/player_tiger_female"
        ),
        CharData(
            Race.RAKSHASA_TIGER,
            Gender.MALE,
            "player/player_64_tiger_male", 
            "player/player_tiger_male"
        ),
        CharData(
            Race.RAKSHASA_LION,
            Gender.FEMALE,
            "player/player_64_lion_female", 
            "player/player_lion_female"
        ),
        CharData(
            Race.RAKSHASA_LION,
            Gender.MALE,
            "player/player_64_lion_male", 
            "player/player_lion_male"
        ),
        CharData(
            Race.RAKSHASA_PANTHER,
            Gender.FEMALE,
            "player/player_64_panther_female", 
            "player/player_panther_female"
        ),
        CharData(
            Race.RAKSHASA_PANTHER,
            Gender.MALE,
            "player/player_64_panther_male", 
            "player/player_panther_male"
        ),
        CharData(
            Race.RAKSHASA_LEOPARD,
            Gender.FEMALE,
            "player/player_64_leopard_female", 
            "player/player_leopard_female"
        ),
        CharData(
            Race.RAKSHASA_LEOPARD,
            Gender.MALE,
            "player/player_64_leopard_male", 
            "player/player_leopard_male"
        ),
        CharData(
            Race.FIRE_GIANT,
            Gender.FEMALE,
            "player/player_64_fire_giantess", 
            "player/player_fire_giantess"
        ),
        CharData(
            Race.FIRE_GIANT,
            Gender.MALE,
            "player/player_64_fire_giant", 
            "player/player_fire_giant"
        ),
        CharData(
            Race.FROST_GIANT,
            Gender.FEMALE,
            "player/player_64_frost_giantess", 
            "player/player_frost_giantess"
        ),
        CharData(
            Race.FROST_GIANT,
            Gender.MALE,
            "player/player_64_frost_giant", 
            "player/player_frost_giant"
        ),
        CharData(
            Race.STORM_GIANT,
            Gender.FEMALE,
            "player/player_64_storm_giantess", 
            "player/player_storm_giantess"
        ),
        CharData(
            Race.STORM_GIANT,
            Gender.MALE,
            "player/player_64_storm_giant", 
            "player/player_storm_giant"
        ),
        CharData(
            Race.STONE_GIANT,
            Gender.FEMALE,
            "player/player_64_stone_giantess", 
            "player/player_stone_giantess"
        ),
        CharData(
            Race.STONE_GIANT,
            Gender.MALE,
            "player/player_64_stone_giant", 
            "player/player_stone_giant"
        ),
        CharData(
            Race.VAMPIRE,
            Gender.FEMALE,
            "player/player_64_vampire_female", 
            "player/player_vampire_female"
        ),
        CharData(
            Race.VAMPIRE,
            Gender.MALE,
            "player/player_64_vampire_male", 
            "player/player_vampire_male"
        ),
        CharData(
            Race.LUPINE,
            Gender.NONBINARY,
            "player/player_64_wolf", 
            "player/wolf"
        )
    )

    /**
     * Delegates to List indexing, so Characters[i] works as an expression. Any i outside 0 until
     * size() throws IndexOutOfBoundsException instead of returning null.
     */
    operator fun get(i: Int) = charData[i]

    /**
     * Number of appearances, currently 45, making the valid indices for get 0 through 44.
     */
    fun size() = charData.size
}
