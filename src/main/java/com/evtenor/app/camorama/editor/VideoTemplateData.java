/*
 * Builds fixed viewport layouts and registers them with a shared Configs object. Each layout
 * record holds a screen rectangle, flags, dx, dy and dz values, and two 4x4 matrices. initData
 * stores the Configs and then runs twelve private builders: one for each of four layouts in each
 * of three direction groups. Each builder creates one SubViewPortInfo per slot, fills it from
 * literal values, and passes it to setVPInfo with a layout index (0 to 3) and a slot index.
 * Layouts 0 to 3 carry two, two, three and four slots. In every layout only the last slot is
 * flagged bPIP.
 */
package com.evtenor.app.camorama.editor;

import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.wipet.player3D.SubViewPortInfo;

/**
 * The class keeps no state besides the Configs reference, and every layout value is a literal
 * inside a builder body, so changing a layout means editing those bodies directly.
 */
public class VideoTemplateData {

    /**
     * initData sets this before any builder runs, and every builder writes through it; a null
     * argument makes the first setVPInfo call, in initPIPUp, throw NullPointerException.
     */
    private Configs mConfigs;
    // Fills the viewport layouts of every template for the up, down and forward directions.
    public void initData(Configs configs) {
        // This assignment must come first, because all twelve builders read this field instead of
        // taking the Configs as a parameter.
        mConfigs=configs;
        // The up group never sets the direction field, so its entries carry whatever default
        // SubViewPortInfo gives it; these four calls use layout indices 0, 1, 2 and 3 in call
        // order.
        initPIPUp();
        initView2Up();
        initView3Up();
        initView4Up();

        // The down builders pass the same layout and slot numbers as the up builders, and only
        // direction=1 tells their entries apart.
        initPIPDown();
        initinitView2Down();
        initView3Down();
        initView4Down();

        // The forward builders run last and reuse the same layout and slot numbers with
        // direction=2; they share every rotation matrix with the down group but mostly use
        // different dx and dy values.
        initPIPForward();
        initinitView2Forward();
        initView3Forward();
        initView4Forward();
    }

    /**
     * Layout 3 is a 2x2 grid of 0.5 by 0.5 cells, filled left to right and then top to bottom as
     * slots 0 to 3. Slot n sits at left (n%2)*0.5 and top (n/2)*0.5; for slot 2, 2%2=0 and 2/2=1
     * give left 0.0 and top 0.5.
     */
    private void initView4Up() {
        SubViewPortInfo info = new SubViewPortInfo();
        // The rectangle fields are fractions of the full area from 0.0 to 1.0; in every layout
        // except layout 0, the cells tile that area without overlapping.
        info.fLeft=0.0f;
        info.fTop=0.0f;
        info.fWidth=0.5f;
        info.fHeight=0.5f;
        info.dx = 302.33157f;
        info.dy =-11.370565f;
        // dz is 0.0 in every entry of every builder.
        info.dz = 0.0f;
        // The upper-left 3x3 block is a pure rotation: each row has unit length and the rows are
        // perpendicular. For example, row two gives 0.9823732² + 0.18693027² ≈ 0.965 + 0.035 =
        // 1.0. The zero fourth column and the last row 0,0,0,1 add no translation.
        info.MatWorld = new float[]{
                -0.42090082f,  0.16956569f,  0.8911172f,  0.0f,
                0.0f,  0.9823732f,  -0.18693027f,  0.0f,
                -0.90710664f,  -0.07867911f,  -0.41348168f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        // MatView is the identity in every slot of every layout, and the -0.0 entries compare
        // equal to 0.0 in float arithmetic. Each slot gets its own new array instead of a shared
        // one.
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        // The first argument selects the layout and the second the slot within it; in each layout,
        // slot numbers run from 0 with no gaps.
        mConfigs.setVPInfo(3,0,info);

        // A fresh object for each slot means no two setVPInfo calls pass the same instance, so
        // writing these fields cannot change the entry already handed over.
        info = new SubViewPortInfo();
        info.fLeft=0.5f;
        info.fTop=0.0f;
        info.fWidth=0.5f;
        info.fHeight=0.5f;
        info.dx = 36.967438f;
        info.dy = -13.356687f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                0.37348372f,  -0.4523497f,  -0.8098702f,  0.0f,
                0.0f,  0.8730467f,  -0.48763666f,  0.0f,
                0.92763674f,  0.18212435f,  0.32606873f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(3,1,info);

        info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.5f;
        info.fWidth=0.5f;
        info.fHeight=0.5f;
        info.dx =-184.449000f;
        info.dy =-16.546501f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.99570817f,  -0.017387735f,  -0.090900585f,  0.0f,
                0.0f,  0.98219264f,  -0.18787673f,  0.0f,
                0.09254863f,  -0.1870704f,  -0.9779772f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(3,2,info);

        info = new SubViewPortInfo();
        info.fLeft=0.5f;
        info.fTop=0.5f;
        info.fWidth=0.5f;
        info.fHeight=0.5f;
        // Only the last slot of each layout gets bPIP=true; here that is the bottom-right cell.
        info.bPIP=true;
        info.dx = -1.4864405f;
        info.dy = -53.981693f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                0.9308909f,  0.16628954f,  0.32525358f,  0.0f,
                0.0f,  0.8903805f,  -0.455217f,  0.0f,
                -0.3652973f,  0.42375737f,  0.8288471f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        mConfigs.setVPInfo(3,3,info);
    }

    /**
     * Layout 2 has two cells across the top, each 0.5 wide and 0.4333333 high, over one full-width
     * cell 0.56666666 high that starts at top 0.4333333. The two heights add to 0.99999996, which
     * is 1.0 within float precision.
     */
    private void initView3Up() {
        SubViewPortInfo info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.0f;
        info.fWidth=0.5f;
        info.fHeight=0.4333333f;
        info.dx = 294.44705f;
        info.dy =-11.129825f;
        info.dz = 0.0f;
        // This rotation, together with its dx and dy, is identical to slot 0 of initView2Up. The
        // two are separate literals, so editing one leaves the other unchanged.
        info.MatWorld = new float[]{
                0.4168976f,  0.17170891f,  0.89258754f,  0.0f,
                0.0f,  0.98199475f,  -0.18890835f,  0.0f,
                -0.9089535f,  0.07875544f,  0.40939125f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(2,0,info);

        info = new SubViewPortInfo();
        info.fLeft=0.5f;
        info.fTop=0.0f;
        info.fWidth=0.5f;
        info.fHeight=0.4333333f;
        info.dx = 38.647804f;
        info.dy = -10.828898f;
        info.dz = 0.0f;
        // Its second row matches slot 0's second row, so the two top cells differ only in the
        // first and third rows.
        info.MatWorld = new float[]{
                -0.9595282f,  0.053198956f,  0.276542f,  0.0f,
                0.0f,  0.98199475f,  -0.18890835f,  0.0f,
                -0.28161252f,  -0.1812629f,  -0.9422517f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(2,1,info);

        info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.4333333f;
        info.fWidth=1.0f;
        info.fHeight=0.56666666f;
        // The full-width bottom cell is the flagged slot, and its matrix, dx and dy repeat those
        // of initView2Up slot 1.
        info.bPIP=true;
        info.dx = 180.37804f;
        info.dy = -13.115936f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.99989545f,  0.0027167818f,  0.014202947f,  0.0f,
                0.0f,  0.98219264f,  -0.18787673f,  0.0f,
                -0.014460449f,  -0.18785709f,  -0.98208994f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        mConfigs.setVPInfo(2,2,info);

    }

    /**
     * Layout 1 stacks two full-width halves: slot 0 starts at top 0.0 and slot 1 at top 0.5, each
     * 0.5 high.
     */
    private void initView2Up() {
        SubViewPortInfo info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.0f;
        info.fWidth=1.0f;
        info.fHeight=0.5f;
        info.dx = 294.44705f;
        info.dy =-11.129825f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                0.4168976f,  0.17170891f,  0.89258754f,  0.0f,
                0.0f,  0.98199475f,  -0.18890835f,  0.0f,
                -0.9089535f,  0.07875544f,  0.40939125f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(1,0,info);
        info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.5f;
        info.fWidth=1.0f;
        info.fHeight=0.5f;
        // In this layout, the lower half is the slot flagged bPIP.
        info.bPIP=true;
        info.dx = 180.37804f;
        info.dy =-13.115936f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.99989545f,  0.0027167818f,  0.014202947f,  0.0f,
                0.0f,  0.98219264f,  -0.18787673f,  0.0f,
                -0.014460449f,  -0.18785709f,  -0.98208994f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        mConfigs.setVPInfo(1,1,info);
    }

    /**
     * Layout 0 pairs a full-screen base cell (1.0 by 1.0) with an inset that lies inside it, so
     * unlike the other layouts its rectangles overlap instead of tiling.
     */
    private void initPIPUp() {
        SubViewPortInfo info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.0f;
        info.fWidth=1.0f;
        info.fHeight=1.0f;
        info.dx = -44.593575f;
        info.dy =-11.31038f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                0.66294986f,  0.1406565f,  0.7353321f, 0.0f,
                0.0f,  0.98219264f,  -0.18787673f,  0.0f,
                -0.7486638f,  0.12455285f,  0.65114444f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        mConfigs.setVPInfo(0,0,info);
        info = new SubViewPortInfo();
        // The inset is half the width and a third of the height, placed a small margin from the
        // top-left corner. It spans left 0.026041666 to 0.526041666 and top 0.037037037 to
        // 0.37037038, so it stays inside the base cell.
        info.fLeft=0.026041666f;
        info.fTop=0.037037037f;
        info.fWidth=0.5f;
        info.fHeight=0.33333334f;
        // In this layout the inset, not the full-screen cell, carries bPIP.
        info.bPIP=true;
        info.dx = -183.47997f;
        info.dy = -11.190011f;
        info.dz = 0.0f;

        info.MatWorld = new float[]{
                -0.9942672f,  -0.020419287f,  -0.10495565f,  0.0f,
                0.0f,  0.9815957f,  -0.19097097f,  0.0f,
                0.106923506f,  -0.18987618f,  -0.9759684f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        mConfigs.setVPInfo(0,1,info);
    }

    /**
     * This is the same 2x2 grid as initView4Up, with direction=1 and its own rotations, dx and dy
     * values; initView4Forward reuses these four matrices slot for slot.
     */
    private void initView4Down() {
        SubViewPortInfo info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.0f;
        info.fWidth=0.5f;
        info.fHeight=0.5f;
        info.direction=1;
        info.dx = 140.82521f;
        info.dy = 17.56964f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.602973f,  -0.15892437f,  0.7817715f,  0.0f,
                0.0f,  0.97995627f,  0.19921286f,  0.0f,
                -0.7977616f,  0.120119974f,  -0.5908871f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(3,0,info);

        info = new SubViewPortInfo();
        info.fLeft=0.5f;
        info.fTop=0.0f;
        info.fWidth=0.5f;
        info.fHeight=0.5f;
        info.direction=1;
        info.dx = -138.95909f;
        info.dy = 10.828898f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.8159894f,  0.108605325f,  -0.5677731f,  0.0f,
                0.0f,  0.98219264f,  0.18787673f,  0.0f,
                0.57806695f,  0.15330541f,  -0.8014588f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(3,1,info);

        info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.5f;
        info.fWidth=0.5f;
        info.fHeight=0.5f;
        info.direction=1;
        info.dx = -1.6805763f;
        info.dy = 12.634453f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                0.99714136f,  -0.017609429f,  0.07347823f,  0.0f,
                0.0f,  0.97246337f,  0.23305576f,  0.0f,
                -0.07555886f,  -0.23238954f,  0.96968347f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};


        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(3,2,info);

        info = new SubViewPortInfo();
        info.fLeft=0.5f;
        info.fTop=0.5f;
        info.fWidth=0.5f;
        info.fHeight=0.5f;
        info.direction=1;
        info.bPIP=true;
        info.dx = 2.1973603f;
        info.dy = 98.074066f;
        info.dz = 0.0f;
        // The middle entry of this matrix's second row, 0.5550062, is far below the 0.95 to 0.98
        // seen in most other matrices. Yet 0.5550062² + 0.83184624² ≈ 0.308 + 0.692 = 1.0 keeps
        // the row at unit length.
        info.MatWorld = new float[]{
                -0.65210706f,  0.630645f,  -0.4207651f,  0.0f,
                0.0f,  0.5550062f,  0.83184624f,  0.0f,
                0.75812685f,  0.5424528f,  -0.36192346f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};


        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(3,3,info);
    }

    /**
     * This is the same three-cell split as initView3Up, with direction=1. Slots 0 and 2 reappear
     * unchanged as slots 0 and 1 of initinitView2Down.
     */
    private void initView3Down() {
        SubViewPortInfo info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.0f;
        info.fWidth=0.5f;
        info.fHeight=0.4333333f;
        info.direction=1;
        info.dx = -224.06625f;
        info.dy = 12.273341f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.8297158f,  0.17519084f,  -0.5299811f,  0.0f,
                0.0f,  0.94947016f,  0.31385738f,  0.0f,
                0.5581861f,  0.26041242f,  -0.78779036f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(2,0,info);

        info = new SubViewPortInfo();
        info.fLeft=0.5f;
        info.fTop=0.0f;
        info.fWidth=0.5f;
        info.fHeight=0.4333333f;
        info.direction=1;
        info.dx = -133.39302f;
        info.dy = 10.828898f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.5078866f,  -0.18753621f,  0.8407624f,  0.0f,
                0.0f,  0.9760146f,  0.21770489f,  0.0f,
                -0.86142397f,  0.110569395f,  -0.49570474f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(2,1,info);

        info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.4333333f;
        info.fWidth=1.0f;
        info.fHeight=0.56666666f;
        info.direction=1;
        info.bPIP=true;
        info.dx = 0.7755408f;
        info.dy = 29.76387f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                0.99911743f,  -0.009187712f,  0.04098766f,  0.0f,
                0.0f,  0.9757854f,  0.2187301f,  0.0f,
                -0.04200479f,  -0.21853706f,  0.9749242f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};

        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(2,2,info);

    }

    /**
     * Two stacked full-width halves for the down group; both entries duplicate values from
     * initView3Down as separate literals, so editing one copy does not change the other.
     */
    private void initinitView2Down() {
        SubViewPortInfo info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.0f;
        info.fWidth=1.0f;
        info.fHeight=0.5f;
        info.direction=1;
        info.dx = -224.06625f;
        info.dy = 12.273341f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.8297158f,  0.17519084f,  -0.5299811f,  0.0f,
                0.0f,  0.94947016f,  0.31385738f,  0.0f,
                0.5581861f,  0.26041242f,  -0.78779036f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(1,0,info);

        info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.5f;
        info.fWidth=1.0f;
        info.fHeight=0.5f;
        info.direction=1;
        info.bPIP=true;
        info.dx = 0.7755408f;
        info.dy = 29.76387f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                0.99911743f,  -0.009187712f,  0.04098766f,  0.0f,
                0.0f,  0.9757854f,  0.2187301f,  0.0f,
                -0.04200479f,  -0.21853706f,  0.9749242f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};

        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(1,1,info);
    }

    /**
     * A full-screen base plus the same top-left inset rectangle as initPIPUp, now with
     * direction=1; initPIPForward reuses both of these rotations in the same slots.
     */
    private void initPIPDown() {
        SubViewPortInfo info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.0f;
        info.fWidth=1.0f;
        info.fHeight=1.0f;
        info.direction=1;
        info.dx = -178.69765f;
        info.dy = 10.828898f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.99489915f,  0.024435682f,  -0.09787f, 0.0f,
                0.0f,  0.9702167f,  0.24223876f,  0.0f,
                0.10087437f,  0.24100314f,  -0.9652678f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        mConfigs.setVPInfo(0,0,info);
        info = new SubViewPortInfo();
        info.fLeft=0.026041666f;
        info.fTop=0.037037037f;
        info.fWidth=0.5f;
        info.fHeight=0.33333334f;
        info.direction=1;
        info.bPIP=true;
        info.dx = -0.38832003f;
        info.dy = 14.319638f;
        info.dz = 0.0f;

        // Row one is 0.9977957, -0.016480507, 0.064281315, and its squares sum to about 0.99560 +
        // 0.00027 + 0.00413 = 1.0, as the rows of every MatWorld here do.
        info.MatWorld = new float[]{
                0.9977957f,  -0.016480507f,  0.064281315f,  0.0f,
                0.0f,  0.96867067f,  0.24834874f,  0.0f,
                -0.06636034f,  -0.2478013f,  0.96653545f, 0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        mConfigs.setVPInfo(0,1,info);
    }

    /**
     * The forward version of layout 0 keeps the rectangles of the other two groups and the
     * rotations of initPIPDown. It replaces dx and dy with values such as -2.8125 and -14.16.
     */
    private void initPIPForward() {
        SubViewPortInfo info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.0f;
        info.fWidth=1.0f;
        info.fHeight=1.0f;
        info.direction=2;
        info.dx = -2.8125f;
        info.dy = -14.16f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.99489915f,  0.024435682f,  -0.09787f, 0.0f,
                0.0f,  0.9702167f,  0.24223876f,  0.0f,
                0.10087437f,  0.24100314f,  -0.9652678f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        mConfigs.setVPInfo(0,0,info);
        info = new SubViewPortInfo();
        info.fLeft=0.026041666f;
        info.fTop=0.037037037f;
        info.fWidth=0.5f;
        info.fHeight=0.33333334f;
        info.direction=2;
        info.bPIP=true;
        info.dx = 9f;
        info.dy = -53f;
        info.dz = 0.0f;

        info.MatWorld = new float[]{
                0.9977957f,  -0.016480507f,  0.064281315f,  0.0f,
                0.0f,  0.96867067f,  0.24834874f,  0.0f,
                -0.06636034f,  -0.2478013f,  0.96653545f, 0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        mConfigs.setVPInfo(0,1,info);
    }

    /**
     * Two stacked halves with direction=2. Slot 0 takes the rotation of initView3Down slot 0, and
     * slot 1 takes that method's lower-cell rotation.
     */
    private void initinitView2Forward() {
        SubViewPortInfo info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.0f;
        info.fWidth=1.0f;
        info.fHeight=0.5f;
        info.direction=2;
        // This dx and dy pair, -6.06625 and -1.5, is also used by initView3Forward slot 0.
        info.dx = -6.06625f;
        info.dy = -1.5f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.8297158f,  0.17519084f,  -0.5299811f,  0.0f,
                0.0f,  0.94947016f,  0.31385738f,  0.0f,
                0.5581861f,  0.26041242f,  -0.78779036f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(1,0,info);

        info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.5f;
        info.fWidth=1.0f;
        info.fHeight=0.5f;
        info.direction=2;
        info.bPIP=true;
        info.dx = -45f;
        info.dy = -14f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                0.99911743f,  -0.009187712f,  0.04098766f,  0.0f,
                0.0f,  0.9757854f,  0.2187301f,  0.0f,
                -0.04200479f,  -0.21853706f,  0.9749242f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};

        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(1,1,info);
    }

    /**
     * A three-cell split with direction=2, using initView3Down's three rotations in the same slot
     * order. dy is -1.5 in slots 0 and 2 but 10.828898 in slot 1.
     */
    private void initView3Forward() {
        SubViewPortInfo info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.0f;
        info.fWidth=0.5f;
        info.fHeight=0.4333333f;
        info.direction=2;

        info.dx = -6.06625f;
        info.dy = -1.5f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.8297158f,  0.17519084f,  -0.5299811f,  0.0f,
                0.0f,  0.94947016f,  0.31385738f,  0.0f,
                0.5581861f,  0.26041242f,  -0.78779036f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(2,0,info);

        info = new SubViewPortInfo();
        info.fLeft=0.5f;
        info.fTop=0.0f;
        info.fWidth=0.5f;
        info.fHeight=0.4333333f;
        info.direction=2;
        // Slot 1 keeps the down group's dy of 10.828898, and slot 2 keeps that group's dx of
        // 0.7755408; all other dx and dy values in this method are new.
        info.dx = -45f;
        info.dy = 10.828898f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.5078866f,  -0.18753621f,  0.8407624f,  0.0f,
                0.0f,  0.9760146f,  0.21770489f,  0.0f,
                -0.86142397f,  0.110569395f,  -0.49570474f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};
        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(2,1,info);

        info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.4333333f;
        info.fWidth=1.0f;
        info.fHeight=0.56666666f;
        info.direction=2;
        info.bPIP=true;
        info.dx = 0.7755408f;
        info.dy = -1.5f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                0.99911743f,  -0.009187712f,  0.04098766f,  0.0f,
                0.0f,  0.9757854f,  0.2187301f,  0.0f,
                -0.04200479f,  -0.21853706f,  0.9749242f, 0.0f,
                0.0f,  0.0f, 0.0f, 1.0f};

        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(2,2,info);
    }

    /**
     * A 2x2 grid with direction=2, using initView4Down's four rotations in the same slots. Slot 0
     * keeps that method's dy of 17.56964, while every other dx and dy is replaced.
     */
    private void initView4Forward() {
        SubViewPortInfo info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.0f;
        info.fWidth=0.5f;
        info.fHeight=0.5f;
        info.direction=2;
        info.dx =5.0f;
        info.dy = 17.56964f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.602973f,  -0.15892437f,  0.7817715f,  0.0f,
                0.0f,  0.97995627f,  0.19921286f,  0.0f,
                -0.7977616f,  0.120119974f,  -0.5908871f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(3,0,info);

        info = new SubViewPortInfo();
        info.fLeft=0.5f;
        info.fTop=0.0f;
        info.fWidth=0.5f;
        info.fHeight=0.5f;
        info.direction=2;

        info.dx = 22f;
        info.dy = 72f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.8159894f,  0.108605325f,  -0.5677731f,  0.0f,
                0.0f,  0.98219264f,  0.18787673f,  0.0f,
                0.57806695f,  0.15330541f,  -0.8014588f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};

        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(3,1,info);

        info = new SubViewPortInfo();
        info.fLeft=0.0f;
        info.fTop=0.5f;
        info.fWidth=0.5f;
        info.fHeight=0.5f;
        info.direction=2;
        info.dx =56f;
        info.dy = 11f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                0.99714136f,  -0.017609429f,  0.07347823f,  0.0f,
                0.0f,  0.97246337f,  0.23305576f,  0.0f,
                -0.07555886f,  -0.23238954f,  0.96968347f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};


        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        mConfigs.setVPInfo(3,2,info);

        info = new SubViewPortInfo();
        info.fLeft=0.5f;
        info.fTop=0.5f;
        info.fWidth=0.5f;
        info.fHeight=0.5f;
        info.direction=2;
        // The bottom-right cell is the flagged slot, matching the other two 2x2 builders.
        info.bPIP=true;
        info.dx =-40f;
        info.dy = 0.6f;
        info.dz = 0.0f;
        info.MatWorld = new float[]{
                -0.65210706f,  0.630645f,  -0.4207651f,  0.0f,
                0.0f,  0.5550062f,  0.83184624f,  0.0f,
                0.75812685f,  0.5424528f,  -0.36192346f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};


        info.MatView = new float[]{
                1.0f,  0.0f,  -0.0f,  0.0f,
                -0.0f,  1.0f,  -0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f, 1.0f};
        // This is the last setVPInfo call that initData triggers, because initView4Forward is the
        // final builder it runs.
        mConfigs.setVPInfo(3,3,info);
    }
}
