/*
 * Keeps the client's copy of one player's stats and status flags and tells registered observers of
 * every change. Each setter writes its fields and then calls the matching Observer callback on
 * each observer in list order. No setter compares old and new values, so repeating a value still
 * notifies. Because the property setters are private, only these methods change state. syncAll
 * replays the current state to a single observer, while reset restores defaults and sends only
 * onReset.
 */
package wyvern.client

class StatModel {
    var hp = 100
        private set
    var maxHp = 100
        private set
    var sp = 100
        private set
    var maxSp = 100
        private set
    var food = 100
        private set
    var maxFood = 100
        private set
    var xp = 0
        private set
    var xpForCurrentLevel = 0
        private set
    var xpForNextLevel = 0
        private set
    var level = 0
        private set
    var shoutPoints = 0
        private set
    var maxShout = 0
        private set
    var gold = 0L
        private set
    var vipLevel = 0
        private set
    var playerName: String? = null
        private set

    // Load / Encumbrance
    var currentLoad: Int = 0
        private set
    var encumberedLoad: Int = 0
        private set
    var burdenedLoad: Int = 0
        private set
    var strainedLoad: Int = 0
        private set
    var immobilizedLoad: Int = 0
        private set
    var loadName: String = ""
        private set

    // Range
    var rangeTile: Int = -1
        private set
    var rangeName: String = ""
        private set

    // Toggles
    var poisoned = false
        private set
    var petrified = false
        private set
    var berserk = false
        private set
    var caveman = false
        private set
    var qpMode = false
        private set
    var qpForLevel = 0
        private set

    /**
     * Duplicates are allowed: an observer added twice gets every callback twice, and
     * removeObserver drops only the first occurrence.
     */
    private val observers = mutableListOf<Observer>()

    fun addObserver(observer: Observer) { observers.add(observer) }
    fun removeObserver(observer: Observer) { observers.remove(observer) }

    /** Sync all current state to the given observer. */
    fun syncAll(observer: Observer) {
        observer.onHpChanged(hp, maxHp)
        observer.onSpChanged(sp, maxSp)
        observer.onFoodChanged(food, maxFood)
        observer.onXpChanged(xp, xpForCurrentLevel, xpForNextLevel)
        observer.onLevelChanged(level, xpForNextLevel)
        observer.onShoutChanged(shoutPoints, maxShout)
        observer.onGoldChanged(gold)
        observer.onVipChanged(vipLevel)
        // The null check cannot smart-cast a mutable class property, so the non-null assertion is
        // still needed here.
        if (playerName != null) observer.onPlayerNameChanged(playerName!!)
        observer.onLoadChanged(currentLoad, encumberedLoad, burdenedLoad, strainedLoad, immobilizedLoad, loadName)
        // Name and range callbacks are sent only once a value exists, so a new observer sees no
        // placeholder null name or -1 tile.
        if (rangeTile != -1) observer.onRangeChanged(rangeTile, rangeName)
        observer.onPoisonChanged(poisoned)
        observer.onPetrificationChanged(petrified)
        observer.onBerserkChanged(berserk, caveman)
        observer.onQpModeChanged(qpMode)
        // qpForLevel is reported only in QP mode; outside it, the observer gets just the false
        // mode flag.
        if (qpMode) observer.onQpChanged(qpForLevel)
    }

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * displays.
     */
    interface Observer {
        fun onHpChanged(hp: Int, maxHp: Int) {}
        fun onSpChanged(sp: Int, maxSp: Int) {}
        fun onFoodChanged(food: Int, maxFood: Int) {}
        fun onXpChanged(xp: Int, xpForCurrentLevel: Int, xpForNextLevel: Int) {}
        fun onLevelChanged(level: Int, xpForNextLevel: Int) {}
        fun onShoutChanged(shoutPoints: Int, maxShout: Int) {}
        fun onGoldChanged(gold: Long) {}
        fun onVipChanged(vipLevel: Int) {}
        fun onPlayerNameChanged(name: String) {}
        fun onLoadChanged(current: Int, encumbered: Int, burdened: Int, strained: Int, immobilized: Int, name: String) {}
        fun onRangeChanged(tile: Int, name: String) {}
        fun onPoisonChanged(poisoned: Boolean) {}
        fun onPetrificationChanged(petrified: Boolean) {}
        fun onBerserkChanged(berserk: Boolean, caveman: Boolean) {}
        fun onQpModeChanged(qpMode: Boolean) {}
        fun onQpChanged(qpForLevel: Int) {}
        fun onReset() {}
    }

    /**
     * HP writes are dropped, with no field change and no callback, while berserk is on unless
     * caveman is set. For example, with berserk=true and caveman=false, setHp(40) leaves hp at its
     * old value.
     */
    fun setHp(value: Int) {
        if (!berserk || caveman) {
            hp = value
            observers.forEach { it.onHpChanged(hp, maxHp) }
        }
    }

    fun setMaxHp(value: Int) {
        if (!berserk || caveman) {
            maxHp = value
            observers.forEach { it.onHpChanged(hp, maxHp) }
        }
    }

    fun setSp(value: Int) {
        sp = value
        observers.forEach { it.onSpChanged(sp, maxSp) }
    }

    fun setMaxSp(value: Int) {
        maxSp = value
        observers.forEach { it.onSpChanged(sp, maxSp) }
    }

    /**
     * The callback passes the parameters, which at this point equal the stored fields.
     */
    fun setFood(food: Int, maxFood: Int) {
        this.food = food
        this.maxFood = maxFood
        observers.forEach { it.onFoodChanged(food, maxFood) }
    }

    /**
     * Only this method writes xpForCurrentLevel; setXp and setLevel leave it as it is.
     */
    fun setXpForCurrentLevel(value: Int) {
        xpForCurrentLevel = value
        observers.forEach { it.onXpChanged(xp, xpForCurrentLevel, xpForNextLevel) }
    }

    /**
     * The second argument lands in xpForNextLevel, the same field setLevel writes, so whichever
     * call runs last decides it. This method sends only onXpChanged, never onLevelChanged.
     */
    fun setXp(xp: Int, xpForLevel: Int) {
        this.xp = xp
        this.xpForNextLevel = xpForLevel
        observers.forEach { it.onXpChanged(xp, xpForCurrentLevel, xpForNextLevel) }
    }

    fun setLevel(level: Int, xpForLevel: Int) {
        this.level = level
        this.xpForNextLevel = xpForLevel
        observers.forEach { it.onLevelChanged(level, xpForNextLevel) }
    }

    fun setShoutPoints(shp: Int, max: Int) {
        shoutPoints = shp
        maxShout = max
        observers.forEach { it.onShoutChanged(shp, max) }
    }

    fun setGold(gold: Long) {
        this.gold = gold
        observers.forEach { it.onGoldChanged(gold) }
    }

    fun setVipLevel(level: Int) {
        vipLevel = level
        observers.forEach { it.onVipChanged(level) }
    }

    fun setPlayerName(name: String) {
        playerName = name
        observers.forEach { it.onPlayerNameChanged(name) }
    }

    /**
     * The load thresholds are stored as given, with no check that they rise in order.
     */
    fun setLoad(current: Int, encumbered: Int, burdened: Int, strained: Int, immobilized: Int, name: String) {
        this.currentLoad = current
        this.encumberedLoad = encumbered
        this.burdenedLoad = burdened
        this.strainedLoad = strained
        this.immobilizedLoad = immobilized
        this.loadName = name
        observers.forEach { it.onLoadChanged(current, encumbered, burdened, strained, immobilized, name) }
    }

    fun setRange(tile: Int, name: String) {
        this.rangeTile = tile
        this.rangeName = name
        observers.forEach { it.onRangeChanged(tile, name) }
    }

    fun startPoison() {
        poisoned = true
        observers.forEach { it.onPoisonChanged(true) }
    }

    fun stopPoison() {
        poisoned = false
        observers.forEach { it.onPoisonChanged(false) }
    }

    fun startPetrification() {
        petrified = true
        observers.forEach { it.onPetrificationChanged(true) }
    }

    fun stopPetrification() {
        petrified = false
        observers.forEach { it.onPetrificationChanged(false) }
    }

    /**
     * caveman is true only when status equals "caveman" exactly; null or any other text makes it
     * false. It is set even when berserk is false, and setHp and setMaxHp read it.
     */
    fun setBerserkStatus(berserk: Boolean, status: String?) {
        this.berserk = berserk
        this.caveman = (status == "caveman")
        observers.forEach { it.onBerserkChanged(this.berserk, this.caveman) }
    }

    /**
     * Entering QP mode does not send onQpChanged; setQP sends it whatever the mode is.
     */
    fun startQP() {
        qpMode = true
        observers.forEach { it.onQpModeChanged(true) }
    }

    fun stopQP() {
        qpMode = false
        observers.forEach { it.onQpModeChanged(false) }
    }

    fun setQP(qpForLevel: Int) {
        this.qpForLevel = qpForLevel
        observers.forEach { it.onQpChanged(qpForLevel) }
    }

    /**
     * Observers stay registered. They get onReset instead of the individual change callbacks, so
     * any display must clear itself or read the defaults back, for example through syncAll.
     */
    fun reset() {
        hp = 100; maxHp = 100
        sp = 100; maxSp = 100
        food = 100; maxFood = 100
        xp = 0; xpForCurrentLevel = 0; xpForNextLevel = 0
        level = 0
        shoutPoints = 0; maxShout = 0
        gold = 0L
        vipLevel = 0
        playerName = null
        currentLoad = 0; encumberedLoad = 0; burdenedLoad = 0; strainedLoad = 0; immobilizedLoad = 0; loadName = ""
        rangeTile = -1; rangeName = ""
        poisoned = false; petrified = false
        berserk = false; caveman = false
        qpMode = false; qpForLevel = 0
        observers.forEach { it.onReset() }
    }
}
