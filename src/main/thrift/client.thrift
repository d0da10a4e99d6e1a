namespace java wyvern.rpc.client

// Messages the game server sends to the Swing client (wyvern.client).
// Only the members the client code uses are declared.

// ---------------------------------------------------------------- enums

enum AmbientLight {
  DARKNESS = 0,
  TWILIGHT = 1,
  GLOOM = 2,
  DUSK = 3,
  DIM = 4,
  SHADED = 5
}

enum ObjectEffect {
  PETRIFICATION = 0,
  DETECT_OBJECT = 1,
  BOSS_MONSTER = 2,
  DESTINATION = 3,
  OUTLINE = 4,
  OUTLINED_BOSS = 5
}

enum TextStyle {
  TEXT_PLAIN = 0,
  TEXT_INFO = 1,
  TEXT_ECHO = 2,
  TEXT_DAMAGE = 3,
  TEXT_TALK = 4,
  TEXT_SYSTEM = 5,
  TEXT_HIT = 6,
  TEXT_WIZ = 7,
  TEXT_TELL = 8,
  TEXT_FIXED = 9,
  TEXT_WHISPER = 10,
  TEXT_WARNING = 11,
  TEXT_IAP = 12,
  TEXT_SHOUT = 13
}

// Exhaustive `when` without else in ServerOutput: exactly these three.
enum ImageAlign {
  LEFT = 0,
  RIGHT = 1,
  CENTER = 2
}

// Only passed through by the client; no constant is named.
enum ImageFormat {
  PNG = 0,
  JPEG = 1
}

// Anything but CAMERA_ROLL goes to the output pane.
enum OutputView {
  CAMERA_ROLL = 0,
  INLINE = 1
}

// Exhaustive `when` without else in GameWindow: exactly these three.
enum InvDisplay {
  INVENTORY = 0,
  GROUND = 1,
  BAG = 2
}

enum Rarity {
  COMMON = 0,
  UNCOMMON = 1,
  POWERFUL = 2,
  VERY_POWERFUL = 3,
  EPIC = 4,
  ARTIFACT = 5,
  UNIQUE = 6,
  LEGENDARY = 7,
  GODLIKE = 8
}

enum Charm {
  NORMAL = 0,
  BLESSED = 1,
  CURSED = 2,
  DAMNED = 3,
  SACRED = 4
}

enum MissionState {
  DISABLED = 0,
  UNKNOWN = 1,
  ARRIVED = 2,
  ATTACK = 3,
  OFFSCREEN = 4,
  TALK = 5,
  VICINITY = 6,
  VISIBLE = 7
}

enum AudioType {
  MUSIC = 0,
  ALERT = 1,
  SOUND = 2
}

enum AudioOp {
  PLAY = 0,
  STOP = 1,
  SET_GAIN = 2,
  STOP_ALL = 3
}

// ---------------------------------------------------------------- map and graphics

// Neighbour tiles (-1 if unset) and border groups for one terrain cell.
struct BorderRecord {
  1: optional i32 westNeighbor = -1,
  2: optional i32 northNeighbor = -1,
  3: optional i32 eastNeighbor = -1,
  4: optional i32 southNeighbor = -1,
  5: optional i8 westTopBorder,
  6: optional i8 northLeftBorder,
  7: optional i8 northRightBorder,
  8: optional i8 eastTopBorder,
  9: optional i8 eastBottomBorder,
  10: optional i8 southRightBorder,
  11: optional i8 southLeftBorder,
  12: optional i8 westBottomBorder
}

struct TerrainRecord {
  1: i32 tile,
  2: optional BorderRecord borders
}

// Piece of a tiled image; written through public fields, so not optional.
struct ViewRectangle {
  1: i8 x,
  2: i8 y,
  3: i8 width,
  4: i8 height
}

struct ObjectRecord {
  1: i32 tile,
  2: i32 viewXOffset,
  3: i32 viewYOffset,
  4: optional i32 alpha,          // 0 and 100 both mean opaque
  5: optional ViewRectangle clip,
  6: optional ObjectEffect effect
}

// Radius <= 0 means darkness.
struct Light {
  1: i32 xOffset,
  2: i32 yOffset,
  3: i32 radius
}

// View cell; kept in a HashSet (needs equals/hashCode).
struct TilePosition {
  1: i32 x,
  2: i32 y
}

// terrain[x][y], column-major.
struct FullScreenUpdate {
  1: list<list<TerrainRecord>> terrain,
  2: list<ObjectRecord> objects,
  3: list<Light> lights,
  4: AmbientLight ambient
}

struct PartialScreenUpdate {
  1: list<ObjectRecord> objects,
  2: optional set<TilePosition> extraInvalRegions
}

struct ResizeViewportInfo {
  1: i32 width,
  2: i32 height
}

struct TileMapping {
  1: optional string md5,
  2: optional i32 tile
}

// Image path -> mapping.
struct TileMappings {
  1: map<string, TileMapping> mappings
}

// Image path -> md5.
struct StringMap {
  1: optional map<string, string> mappings
}

// ---------------------------------------------------------------- text and pictures

struct StyleRun {
  1: string text,
  2: TextStyle style
}

struct ClientImage {
}

// ---------------------------------------------------------------- prompts and lists

// Element of ItemListView.items and BuilderObject.item.
struct ListItem {
  1: optional string itemId,
  2: optional string desc,
  3: optional i32 tile
}

struct ItemListView {
  1: string title,
  2: list<ListItem> items,
  3: optional string sharedCommand,     // "%1" is replaced by the item id
  4: optional list<string> itemCommands // parallel to items
}

struct ActionList {
  1: string title,
  2: list<string> actions,
  3: optional list<string> commands // parallel to actions
}

struct TextPrompt {
  1: string title,
  2: string message,
  3: string command // "%1" is replaced by the input
}

struct YesNoPrompt {
  1: string title,
  2: string message,
  3: string yesCommand,
  4: optional string noCommand,
  5: optional string yesTitle,
  6: optional string noTitle
}

struct PromptOption {
  1: string desc
}

struct OptionsPrompt {
  1: string title,
  2: string command,
  3: list<PromptOption> options,
  4: list<bool> settings,               // parallel to options
  5: optional list<string> internalNames, // parallel to options
  6: optional string noneItem
}

struct AlertMessage {
  1: string title,
  2: string message
}

// ---------------------------------------------------------------- inventory

struct Pos {
  1: i32 x,
  2: i32 y
}

struct InvAddModify {
  1: string name,
  2: i32 itemId,
  3: i32 tile,
  4: i16 index,
  5: optional Pos offset,
  6: optional Rarity rarity,
  7: optional Charm charm,
  8: bool replace,
  9: i32 bagId
}

// Parallel lists describing the whole contents of one display.
struct InvResend {
  1: list<string> names,
  2: list<i32> tiles,
  3: list<i32> itemIds,
  4: optional list<Pos> offsets,
  5: optional list<Rarity> rarities,
  6: optional list<Charm> charms,
  7: i32 bagId
}

struct InvInfo {
  1: InvDisplay display,
  2: i32 bagId,
  3: i32 itemId,
  4: list<string> commands
}

// ---------------------------------------------------------------- stats, HUD and audio

struct StatUpdate {
  1: optional i32 hp,
  2: optional i32 maxHp,
  3: optional i32 sp,
  4: optional i32 maxSp,
  5: optional i32 level,
  6: optional i32 xp,
  7: optional i32 xpForLevel,
  8: optional i32 xpForCurrentLevel,
  9: optional i32 qpForLevel,
  10: optional i32 shout,
  11: optional i32 maxShout,
  12: optional i32 food,
  13: optional i32 maxFood,
  14: optional i64 gold
}

struct VipStatus {
  1: i32 level
}

// opcode: see GameWindow.performClientAction.
struct ClientAction {
  1: i32 opcode,
  2: string data
}

struct MissionUpdate {
  1: i16 angle,
  2: MissionState state
}

// One toolbar button; number is 1-based.
struct ButtonInfo {
  1: optional i32 number,
  2: optional string title,
  3: optional string path,
  4: string cmd,
  5: optional bool remove,
  6: optional bool blank
}

struct ButtonUpdate {
  1: list<ButtonInfo> buttons
}

struct AudioEvent {
  1: AudioType type,
  2: AudioOp op,
  3: string path,
  4: optional string id,
  5: optional i32 repeats,
  6: optional double gain
}

// ---------------------------------------------------------------- builder

struct ArchImage {
  1: string path,
  2: i32 tile
}

struct BuilderArch {
  1: string path,
  2: optional string name,
  3: optional i32 cost,
  4: optional ArchImage image
}

struct BuilderLocation {
  1: string mapPath,
  2: i32 mapX,
  3: i32 mapY
}

struct BuilderExit {
  1: BuilderLocation src,
  2: optional BuilderArch arch,
  3: optional BuilderLocation dest,
  4: optional BuilderArch destArch
}

struct ExitList {
  1: string title,
  2: list<BuilderExit> exits
}

struct ExitProps {
  1: optional string teleportMsg,
  2: optional bool askMap,
  3: optional bool invisible,
  4: optional bool automatic
}

struct BuilderObject {
  1: i32 mapX,
  2: i32 mapY,
  3: optional string shortDesc,
  4: optional ListItem item,
  5: optional ExitProps exitProps
}

// terrain and wiredUp are parallel to allGates.
struct GateList {
  1: BuilderObject lever,
  2: list<BuilderObject> allGates,
  3: optional list<TerrainRecord> terrain,
  4: list<bool> wiredUp
}

struct MapProperties {
  1: string name,
  2: string path,
  3: bool outdoors,
  4: i32 mapWidth,
  5: i32 mapHeight,
  6: i32 startX,
  7: i32 startY
}

struct ResizeMapInfo {
  1: string name,
  2: i32 width,
  3: i32 height,
  4: i32 terrainCost,
  5: optional binary mapJpg
}

// ---------------------------------------------------------------- service

// Server -> client calls, dispatched to the GameWindow methods of the same name
// (message* variants all map to GameWindow.message/messageWarning overloads).
service ClientService {
  // map and images
  oneway void sendTileMappings(1: TileMappings mappings),
  oneway void sendTile(1: i32 tile, 2: string image, 3: string md5),
  oneway void sendImage(1: string path, 2: binary data),
  oneway void uncacheImage(1: string path),
  oneway void sendMD5List(1: StringMap md5s),
  oneway void fullScreenUpdate(1: FullScreenUpdate update),
  oneway void partialScreenUpdate(1: PartialScreenUpdate update),
  oneway void resizeMapView(1: ResizeViewportInfo info),

  // text and pictures
  oneway void message(1: list<StyleRun> chunks),
  oneway void messageText(1: string msg),
  oneway void messageStyled(1: string text, 2: TextStyle style),
  oneway void messageWarning(1: string msg),
  oneway void sendPicture(1: binary data, 2: string text, 3: ImageFormat format,
                          4: ImageAlign align, 5: OutputView view),
  oneway void sendClientImage(1: ClientImage image),

  // prompts
  oneway void sendItemList(1: ItemListView items),
  oneway void sendActionList(1: ActionList actions),
  oneway void sendTextPrompt(1: TextPrompt prompt),
  oneway void sendYesNoPrompt(1: YesNoPrompt prompt),
  oneway void sendOptionsPrompt(1: OptionsPrompt prompt),
  oneway void sendAlertMessage(1: AlertMessage alert),
  oneway void dismissAllPopups(),

  // audio
  oneway void audioCommand(1: AudioEvent event),

  // inventory
  oneway void add(1: InvDisplay display, 2: InvAddModify item),
  oneway void modify(1: InvDisplay display, 2: InvAddModify item),
  oneway void remove(1: InvDisplay display, 2: i32 index, 3: i32 bagId),
  oneway void resend(1: InvDisplay display, 2: InvResend info),
  oneway void sendItemCommands(1: InvInfo info),

  // stats and HUD
  oneway void updateStats(1: StatUpdate update),
  oneway void setVipStatus(1: VipStatus status),
  oneway void setName(1: string name),
  oneway void setRange(1: i32 tile, 2: string name),
  oneway void setLoad(1: i32 currentLoad, 2: i32 encumberedLoad, 3: i32 burdenedLoad,
                      4: i32 strainedLoad, 5: i32 immobilizedLoad, 6: string name),
  oneway void startPoison(),
  oneway void stopPoison(),
  oneway void sendSpells(1: ItemListView spells),
  oneway void sendButtons(1: ButtonUpdate buttons),
  oneway void sendMission(1: MissionUpdate update),
  oneway void performClientAction(1: ClientAction action),

  // builder
  oneway void deselectAllTools(),
  oneway void sendBuilderMenu(1: ActionList menu),
  oneway void selectArchetype(1: BuilderArch arch),
  oneway void editTeleporter(1: BuilderExit exit),
  oneway void listTeleporters(1: ExitList exits),
  oneway void editExitProps(1: BuilderObject exit),
  oneway void editObjDesc(1: BuilderObject obj),
  oneway void editLever(1: GateList gates),
  oneway void resizeMap(1: ResizeMapInfo info),
  oneway void editMapProps(1: MapProperties props),

  // lifecycle
  oneway void quit()
}
