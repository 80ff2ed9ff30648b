/*
 * Shows one floating indicator above a battle node: a rising damage number, a rising text, or a
 * one-shot animation at a fixed point. The showNumber, showText and showAnimation methods set the
 * state and starting position, and update is then called once per tick to move the indicator or
 * step its animation until state returns to 0. The render method draws whatever the current state
 * calls for, subtracting the caller's x and y offsets from the stored position. Positions come
 * from the shared game.nodes entries, and the digit glyphs come from the ImageCache strips.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingLabel
{
	/**
	 * Damage kinds 0 (a normal hit) and 1 (a critical hit) pick the digit strip; state is 0 idle, 1 rising number
	 * or text, 2 one-shot animation.
	 */
	public static byte TYPE_DAMAGE = 0x00;
	public static byte TYPE_CRITICAL = 0x01;
	public static byte TYPE_TEXT = 0x02;
	
	private String text;
	/**
	 * Number of ticks a number or text stays up: 10 plus randomBelow(4) for damage kinds, 14 for
	 * text, and 6 otherwise.
	 */
	private byte lifetime;
	private int kind;
	private byte timer;
	private short index;
	private int action;
	private short frameIndex;
	private int frameTotal;
	private int value;
	private int width;
	private int x;
	private int y;
	private int spriteId;
	private short currentFrame;
	private CodeBuilder game;
	public byte state;
	private AnimLoader animLoader;
	
	public FloatingLabel(CodeBuilder game)
	{
		this.game = game;
		this.state = 0;
		this.animLoader = this.game.animLoader;
	}
	
	public final void update() {
		if(this.state == 1) {
			if(this.timer == 0) this.state = 0;
			else {
				if(this.kind == TYPE_TEXT) {
					this.y -= 3;
				} else {
					// For a damage number, each tick above 8 moves it up by 7 pixels, and ticks 8
					// down to 4 move it up by timer minus 3 (5, 4, 3, 2, then 1 pixel). At timer 3
					// the timer jumps to 1, so the label disappears two updates later.
					if(this.timer > 8) {
						this.y -= 7;
					} else if(this.timer > 3) this.y -= this.timer - 3;
					else if(this.timer > 2) this.timer = 1;
				}
				this.timer--;
			}
		} else if(this.state == 2) {
			// Because showAnimation sets frameIndex to -1, the first update asks for frame 0.
			this.frameIndex++;
			this.currentFrame = this.animLoader.findFrameIndex(this.spriteId, this.action, this.frameIndex);
			// Once the looked-up frame reaches the last frame, the label goes idle and its frame
			// counters are reset for the next showAnimation.
			if(this.currentFrame >= this.frameTotal - 1) {
				this.frameIndex = 0;
				this.currentFrame = 0;
				this.state = 0;
			}
		}
	}
	
	public final void showNumber(int index, int num, int kind) {
		this.state = 1;
		this.index = (short)index;
		this.kind = kind;
		this.y = this.game.nodes[this.index].posY;
		if (kind == TYPE_DAMAGE || kind == TYPE_CRITICAL) {
			this.value = num;
			this.lifetime = (byte)(ScreenUtils.randomBelow(4) + 10);
			
			// Counts the decimal digits, so 345 gives a width of 3.
			for(this.width = 1; num / 10 > 0; ++this.width) {
				num /= 10;
			}
			
			// Centres the number on the node: each digit glyph is one tenth of the strip image
			// width, then randomBelow(20) minus 10 jitters it sideways. Without the strip, render
			// draws plain text at the node instead.
			if (ImageCache.images[kind == TYPE_DAMAGE?BattleScene.damageDigitsId:BattleScene.numberIconId] != null)
				this.x = this.game.nodes[this.index].posX - (ImageCache.images[kind == TYPE_DAMAGE?BattleScene.damageDigitsId:BattleScene.numberIconId].getWidth() / 10 * this.width >> 1) - 10 + ScreenUtils.randomBelow(20);
		} else {
			this.lifetime = 6;
		}
		this.timer = this.lifetime;
    }
	
	public final void showText(int index, String text, int kind) {
		this.state = 1;
		this.index = (short)index;
		this.kind = kind;
		// For kinds other than text, the label keeps this fixed y value.
		this.y = 10;
		if(kind == TYPE_TEXT) {
			// The text is scattered sideways around the node by randomBelow(40) minus 20.
			this.x = this.game.nodes[index].posX - 20 + ScreenUtils.randomBelow(40);
			this.y = this.game.nodes[index].posY - 24;
			this.text = text;
			this.lifetime = 14;
			this.width = 1;
		} else {
			this.lifetime = 6;
		}
		this.timer = this.lifetime;
	}
	
	public final void render(Graphics canvas, int x, int y) {
		if (this.state == 1) {
			int draw_x;
			int draw_y;
			if (kind == TYPE_DAMAGE || kind == TYPE_CRITICAL) {
				if (ImageCache.images[BattleScene.damageDigitsId] == null) {
					canvas.setClip(0, 0, 320, 240);
					canvas.setColor(0xff0000);
					// Anchor 33 is HCENTER plus BOTTOM, so the red fallback number is centred over
					// the node.
					canvas.drawString((new StringBuffer(String.valueOf(this.value))).toString(), this.game.nodes[this.index].posX - x, -y - this.game.nodes[this.index].offsetX + 2 - 4 + this.y, 33);
				} else if (this.value >= 0) {
					if (kind == TYPE_DAMAGE) {
						ScreenUtils.drawDigits(canvas, BattleScene.damageDigitsId, this.value, this.x - x, -y - this.game.nodes[this.index].offsetX + this.y - 8, ImageCache.images[BattleScene.damageDigitsId].getWidth() / 10, 1, 0, this.width);
					} else {
						ScreenUtils.drawDigits(canvas, BattleScene.numberIconId, this.value, this.x - x, -y - this.game.nodes[this.index].offsetX + this.y - 8, ImageCache.images[BattleScene.numberIconId].getWidth() / 10, 1, 0, this.width);
					}
				}
			} else if (this.kind == TYPE_TEXT) {
				canvas.setClip(0, 0, 320, 240);
				int nWidth = MainGameScreen.font.stringWidth(this.text) / 2;
				draw_x = this.x;
				draw_y = this.y;
				// Keeps the centred text at least half its width inside the map, whose width is
				// mapCols times 16 pixels.
				if (draw_x < nWidth) draw_x = nWidth;
				else if (draw_x > (CodeBuilder.mapCols << 4) - nWidth) draw_x = (CodeBuilder.mapCols << 4) - nWidth;
				// Anchor 17 is HCENTER plus TOP, drawing white text with a black outline.
				ScreenUtils.drawOutlinedText(canvas, this.text, draw_x - x, draw_y - y, 17, 16777215, 0);
			}
		} else if (this.state == 2) {
			this.animLoader.drawAction(canvas, this.x - x, this.y - y, this.spriteId, this.action, this.currentFrame);
		}
	}
	
	public final void showAnimation(short type, int damage, int x, int y) {
        this.state = 2;
        this.index = -1;
        this.kind = 160;
        this.spriteId = this.animLoader.indexOfType((short)160);
        this.action = this.animLoader.indexOfAction(this.spriteId, 4);
        this.frameTotal = this.animLoader.getFrameCount(this.spriteId, this.action);
        this.frameIndex = -1;
        this.currentFrame = 0;
        this.x = x;
        this.y = y;
    }
}
