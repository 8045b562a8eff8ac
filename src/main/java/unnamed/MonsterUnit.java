package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Map unit that patrols around its home cell.
 */
public final class MonsterUnit extends Hero
{
	public boolean defeated = false;

	public int flagBits = 0;

	public int[] enemyIds = new int[4];

	public boolean active = false;

	/**
	 * Monster type; type 2 carries extra data.
	 */
	public byte type = 1;

	/**
	 * Horizontal patrol radius.
	 */
	public short rangeX = 0;

	/**
	 * Vertical patrol radius.
	 */
	public short rangeY = 0;

	/**
	 * AI status, 1 - patrol.
	 */
	public int state = 0;

	/**
	 * X coordinate where patrol radius is anchored to.
	 */
	public int homeX = 0;

	/**
	 * Y coordinate where patrol radius is anchored to.
	 */
	public int homeY = 0;

	public int trigger = -1;

	/**
	 * Remaining distance of the current step; non-zero while moving.
	 */
	private int stepLeft = 0;

	/**
	 * Time at which the next step may start.
	 */
	private long nextStepTime = 0;

	public boolean walkThrough = false;

	public MonsterUnit()
	{
		kind = 1;
	}

	public final void patrol()
	{
		if (state != 1
				|| (rangeX == 0 && rangeY == 0))
			return;

		/* continue the current step */
		if (stepLeft > 0)
		{
			// A step is 16 units at 2 per tick, so it takes 8 ticks.
			move(facing, 2);
			stepLeft -= 2;
			if (stepLeft <= 0)
			{
				setWalking(false);
			}
			return;
		}

		if (stepLeft <= 0)
		{
			if (nextStepTime < System.currentTimeMillis())
			{
				// The next step becomes due 3000 ms plus the value from randomInt(-2000) from now.
				nextStepTime = System.currentTimeMillis() + 3000L
						+ GraphicsUtil.randomInt(-2000);

				/* try directions starting at a random one */
				final GameMap map = GameScreen.instance.scene;
				final int dir = GraphicsUtil.randomInt(4);
				// Only directions from the random start up to 3 are tried; with a start of 2,
				// directions 0 and 1 are skipped and the unit may stay put this turn.
				for (int i = dir; i <= 3; ++i)
				{
					setFacing(i);
					final int[] next = getNextCell();
					if (map.isPassable(next[0], next[1])
							&& Math.abs(next[0] - homeX) <= rangeX
							&& Math.abs(next[1] - homeY) <= rangeY)
					{
						setWalking(true);
						stepLeft = 16;
						break;
					}
				}

			}
		}
	}

	public final void readFrom(final DataInputStream dis) throws IOException
	{
		id = dis.readShort();
		name = dis.readUTF();
		resName = dis.readUTF();
		originId = dis.readByte();

		// Stored coordinates are shifted left 4 (times 16) into the internal position units.
		x = dis.readShort() << 4;
		y = dis.readShort() << 4;

		trigger = dis.readByte();
		visible = dis.readByte() == 1;

		walkThrough = dis.readByte() == 1;
		active = dis.readByte() == 1;

		state = dis.readByte();
		rangeX = dis.readShort();
		rangeY = dis.readShort();

		// Home is the cell the unit loads into, so the patrol area is centred on its spawn.
		homeX = getCellX();
		homeY = getCellY();

		setFacing(dis.readByte());
		frozen = dis.readBoolean();
		if (frozen)
		{
			targetFrame = 0;
		}
		else
		{
			targetFrame = 0;
			looping = flipped;
		}

		type = dis.readByte();
		// Only type 2 records carry the flag word and four enemy id shorts, so the record length
		// depends on the type.
		if (type == 2)
		{
			flagBits = dis.readInt();
			enemyIds[0] = dis.readShort();
			enemyIds[1] = dis.readShort();
			enemyIds[2] = dis.readShort();
			enemyIds[3] = dis.readShort();
		}
	}

	public final byte[] toSaveBytes()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeShort(getCellX());
			dos.writeShort(getCellY());

			// Packs three flags into one byte: bit 2 visible, bit 1 walkThrough, bit 0 active.
			dos.writeByte((byte) ((visible ? 1 : 0) << 2
					| (walkThrough ? 1 : 0) << 1
					| (active ? 1 : 0)));

			dos.writeByte(facing);
			// When there is no animation player, -1 goes into both animation bytes.
			dos.writeByte(player == null ? -1 : currentAnimation);
			dos.writeByte(trigger);
			dos.writeUTF(resName == null ? "" : resName);
			dos.writeByte(player == null ? -1 : player.getFrameIndex());
			dos.writeBoolean(player == null ? false : player.isFlipped());
			dos.writeByte(originId);

			return baos.toByteArray();
		}
		catch (final IOException e2)
		{
			e2.printStackTrace();
		}
		finally
		{
			GraphicsUtil.closeOutputStream(baos);
			GraphicsUtil.closeOutputStream(dos);
		}
		// Returns null if writing fails.
		return null;
	}

	public final boolean canLose()
	{
		// Tests bit 1 of the top byte of flagBits.
		if (((flagBits >> 24) & 2) != 0) return true;
		return false;
	}
}
