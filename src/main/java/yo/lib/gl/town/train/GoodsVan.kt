/*
 * Builds the cargo shown on a goods wagon by adding sprites from a sprite tree to the van's
 * display containers, then tinting them and setting their alpha. After the trolley is drawn, the
 * caller sets the explicit fields and an optional template and then calls randomise. randomise
 * picks one cargo builder from the type string. Each builder takes each setting in the same order:
 * an explicit field on the van first, then the template's value, then a random or fixed fallback.
 * Template.randomise fills a template with random but consistent choices, so one template can be
 * reused for several vans.
 */
package yo.lib.gl.town.train

import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.util.RandomUtil
import yo.lib.gl.stage.landscape.LandscapeView

/**
 * The sprite tree builds cargo pieces by name, and the Van base class provides container, content,
 * landscapeVectorScale and attachX.
 */
class GoodsVan(train: Train, val spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject) : Van(train, landscapeView, dob) {
    /**
     * "random" means the template's type is used instead; the other recognised values are
     * "openContainer", "tank", "wood", "barrels", "ntv" and "container".
     */
    var type: String = "random"
    /**
     * When null, randomiseContainer, randomiseNtv and randomiseTank take the template's design.
     */
    var design: String? = null
    /**
     * -1 means unset, so the template's color or a random color from a list is used instead.
     */
    var primaryColor = -1
    /**
     * Optional texture variant name.
     */
    var textureName: String? = null
    /**
     * Used for open containers to indicates what is inside.
     */
    var openContainerLoad: String? = null

    /**
     * Allows to apply various pre-defined options at once.
     * The option set depends on the van type and result of its randomiser.
     * Explicit options like design, color, type override template ones.
     */
    var template: Template? = null

    init {
        // Scaled by landscapeVectorScale, like most of the cargo offsets below.
        attachX = 257.2f * landscapeVectorScale
    }

    /**
     * Tints the trolley top soft black.
     */
    private fun softBlackTrolleyTop() {
        // Assumes the already drawn van has a "trolley" container with a "top" child; if either is
        // missing, the cast throws.
        val top = (container.getChildByNameOrNull("trolley") as DisplayObjectContainer).getChildByNameOrNull("top") as DisplayObject

        ColorTransformUtil.setColor(top.requestColorTransform(), 0x5555555)
        top.applyColorTransform()
    }


    /**
     * Builds the cargo once and writes the resolved type back into type; a later call builds a
     * second set of sprites.
     */
    fun randomise() {
        // trolley is already drawn, at this point attributes could modify it
        var option = type

        // If there is no template, or its type is null, option stays "random", no branch matches,
        // nothing is built and type stays "random".
        if (option == "random") {
            option = template?.type ?: option
        }

        if (option == "openContainer") {
            randomiseOpenContainer()
        } else if (option == "tank") {
            randomiseTank()
        } else if (option == "wood") {
            randomiseWood()
        } else if (option == "barrels") {
            randomiseBarrels()
        } else if (option == "ntv") {
            randomiseNtv()
        } else if (option == "container") {
            randomiseContainer()
        }
        // Stores the resolved type, so type reads "tank" rather than "random" after a tank is
        // built.
        type = option
    }

    /**
     * A flat car carrying barrels; both sprites get fixed colors and ignore design, color and
     * template.
     */
    private fun randomiseBarrels() {
        softBlackTrolleyTop()

        val barrels = spriteTree.build("Barrels") as DisplayObject
        barrels.x = BARRELS_POINT.x * landscapeVectorScale
        barrels.y = BARRELS_POINT.y * landscapeVectorScale
        container.addChild(barrels)
        barrels.name = "barrels"
        ColorTransformUtil.setColor(barrels.requestColorTransform(), 0x8F7147)
        barrels.applyColorTransform()

        // The barrels are added before the flat car, so the car lies on top of them in the child
        // list.
        val car = spriteTree.build("FlatCar") as DisplayObject
        car.x = FLAT_CAR_POINT.x * landscapeVectorScale
        car.y = FLAT_CAR_POINT.y * landscapeVectorScale
        container.addChild(car)
        car.name = "flatCar"
        ColorTransformUtil.setColor(car.requestColorTransform(), 0x785440)
        car.applyColorTransform()
    }


    /**
     * Coal and sand use their points unscaled and are placed in container, while their open wagon
     * body goes into content.
     */
    private fun randomiseCoal() {
        val coal = spriteTree.build("Coal") as DisplayObjectContainer
        coal.x = COAL_POINT.x
        coal.y = COAL_POINT.y
        // Index 0 puts the coal before every other child of container.
        container.addChildAt(coal, 0)
        coal.name = "coal"
        ColorTransformUtil.setTint(coal.requestColorTransform(), 0x222222)
    }


    /**
     * A box container whose body color, optional texture and design overlay come from the explicit
     * fields, then the template, then random lists.
     */
    private fun randomiseContainer() {
        softBlackTrolleyTop()

        // buildBase gives the empty base; the pieces are added one by one below with attachChild.
        val van = spriteTree.buildBase("Container") as DisplayObject
        van.x = CONTAINER_POINT.x * landscapeVectorScale
        van.y = CONTAINER_POINT.y * landscapeVectorScale
        container.addChild(van)


        van.name = "container"
        val vanDob = van as DisplayObjectContainer
        var design = this.design
        if (design == null  && template != null) design = template!!.design

        var color = primaryColor
        if (color == -1 && template != null) color = template!!.primaryColor
        // Example: primaryColor -1 with no template, or with a template whose color is also -1,
        // gives a random entry from COLORS_CONTAINER.
        if (color == -1) {
            color = (RandomUtil.randomItem(COLORS_CONTAINER) as Number).toInt()
        }

        var textureName = this.textureName
        if (textureName == null && template != null) textureName = template!!.textureName
        // The texture gets the color chosen so far; for the "green" design that is the color from
        // before the override below.
        if (textureName != null) {
            val pileTexture = spriteTree.attachChild(vanDob, textureName) as DisplayObject
            val colorTransform = pileTexture.requestColorTransform()
            ColorTransformUtil.setColor(colorTransform, color)
            pileTexture.applyColorTransform()
        }
        // Each design adds its own overlay named after the design; all except "chinese" get alpha
        // 0.8, and all are tagged with data "mirror".
        if (design == "horizon") {
            val pileTexture = spriteTree.attachChild(vanDob, "horizon") as DisplayObject
            pileTexture.setAlpha(0.8f)
            pileTexture.data = "mirror"
        }
        if (design == "chinese") {
            val pileTexture = spriteTree.attachChild(vanDob, "chinese") as DisplayObject
            pileTexture.data = "mirror"
        }
        if (design == "sunrise") {
            val pileTexture = spriteTree.attachChild(vanDob, "sunrise") as DisplayObject
            pileTexture.setAlpha(0.8f)
            pileTexture.data = "mirror"
        }

        if (design == "colombos") {
            val pileTexture = spriteTree.attachChild(vanDob, "colombos") as DisplayObject
            pileTexture.setAlpha(0.8f)
            pileTexture.data = "mirror"
        }
        if (design == "wheat") {
            val pileTexture = spriteTree.attachChild(vanDob, "wheat") as DisplayObject
            pileTexture.setAlpha(0.8f)
            pileTexture.data = "mirror"
        }
        if (design == "bananas") {
            val pileTexture = spriteTree.attachChild(vanDob, "bananas") as DisplayObject
            pileTexture.setAlpha(0.8f)
            pileTexture.data = "mirror"
        }

        // "green" ignores every earlier color choice and forces the body to its own fixed color.
        if (design == "green") {
            color = 0x3A9C5F
            val pileTexture = spriteTree.attachChild(vanDob, "green") as DisplayObject
            pileTexture.setAlpha(0.8f)
            pileTexture.data = "mirror"
        }

        // Body and label are attached after any texture and overlay; the body always gets the
        // resolved color.
        val body = spriteTree.attachChild(vanDob, "body") as DisplayObject
        val colorTransform = body.requestColorTransform()
        ColorTransformUtil.setColor(colorTransform, color)
        body.applyColorTransform()

        val logo = spriteTree.attachChild(vanDob, "label") as DisplayObject
        logo.setAlpha(0.5f)

    }


    /**
     * A closed van whose body and top share one color; the design is used only to add a horn for
     * "post".
     */
    private fun randomiseNtv() {
        softBlackTrolleyTop()

        val van = spriteTree.buildBase("NtvVan") as DisplayObjectContainer
        van.x = NTV_POINT.x * landscapeVectorScale
        van.y = NTV_POINT.y * landscapeVectorScale
        container.addChild(van)
        van.name = "ntv"

        // The fallback is the same as in randomiseContainer, but it picks from COLORS_NTV.
        var color = this.primaryColor
        if (color == -1 && template != null) color = template!!.primaryColor
        if (color == -1) {
            color = (RandomUtil.randomItem(COLORS_NTV) as Number).toInt()
        }

        var design = this.design
        if (design == null && template != null) {
            design = template!!.design
        }

        val body = spriteTree.attachChild(van, "body") as DisplayObject
        val colorTransform = body.requestColorTransform()
        ColorTransformUtil.setColor(colorTransform, color)
        body.applyColorTransform()

        val top = spriteTree.attachChild(van, "top") as DisplayObject
        val topColorTransform = top.requestColorTransform()
        ColorTransformUtil.setColor(topColorTransform, color)
        top.applyColorTransform()

        val logo = spriteTree.attachChild(van, "label") as DisplayObject
        logo.setAlpha(0.5f)

        // Any other design, including null, leaves the van without a horn.
        if (design == "post") {
            spriteTree.attachChild(van, "horn") as DisplayObject
        }

    }


    /**
     * An open wagon with a fixed-color body, filled with coal, sand or nothing.
     */
    private fun randomiseOpenContainer() {
        // The wagon goes into content at an unscaled position, while the load sprites go into
        // container.
        val vanContainer = spriteTree.build("VanContainer") as DisplayObjectContainer
        vanContainer.x = OPEN_CONTAINER_POINT.x
        vanContainer.y = OPEN_CONTAINER_POINT.y
        (this.content as DisplayObjectContainer).addChild(vanContainer)
        vanContainer.name = "container"

        val body = vanContainer.getChildByNameOrNull("body") as DisplayObject
        ColorTransformUtil.setColor(body.requestColorTransform(), 0x61403B)
        body.applyColorTransform()

        // A template's openContainerLoad defaults to "empty" and is never null, so the fallback
        // below only applies when there is no template.
        var load = openContainerLoad
        if (load == null && template != null) {
            load = template!!.openContainerLoad
        }
        if (load == null) {
            load = "empty"
        }

        // "empty" and any other unrecognised load add nothing besides the wagon.
        if (load == "coal") {
            randomiseCoal()
        } else if (load == "sand") {
            randomiseSand()
        }
    }

    private fun randomiseSand() {
        val sand = spriteTree.build("Sand") as DisplayObject
        sand.x = SAND_POINT.x
        sand.y = SAND_POINT.y
        // Like the coal, the sand is put at index 0 of container.
        container.addChildAt(sand, 0)
        sand.name = "sand"
        ColorTransformUtil.setTint(sand.requestColorTransform(), 0xA68C3C)
    }


    /**
     * A tank wagon. Most designs add a decoration and may change the color; then the body, the
     * right plate and the visible rails are tinted with the final color.
     */
    private fun randomiseTank() {
        softBlackTrolleyTop()
        // logoColor only comes from a template and is used only by the "oink" design.
        var design = this.design
        var color = primaryColor
        var logoColor = -1

        if (design == null && template != null) {
            design = template!!.design
        }
        if (color == -1 && template != null) {
            color = template!!.primaryColor
        }
        if (template != null) logoColor = template!!.logoColor

        // The tank is placed at the unscaled TANK_POINT, while its logo below uses the scaled
        // TANK_CENTER_POINT.
        val tank = spriteTree.buildBase("Tank") as DisplayObjectContainer
        tank.x = TANK_POINT.x
        tank.y = TANK_POINT.y
        container.addChild(tank)
        tank.name = "tank"

        // All four parts are attached for every design, but leftPlate is never recolored here.
        val body = spriteTree.attachChild(tank, "body") as DisplayObject
        val rails = spriteTree.attachChild(tank, "rails") as DisplayObject
        val leftPlate = spriteTree.attachChild(tank, "leftPlate") as DisplayObject
        val rightPlate = spriteTree.attachChild(tank, "rightPlate") as DisplayObject
        var logo: String? = null
        if (design == "oil") {
            rails.setVisible(true)
            color = 0x46413A
            logo = "Oil"
        } else if (design == "milk") {
            val milk = spriteTree.attachChild(tank, "milk")
            val tag = (milk as DisplayObjectContainer).getChildByNameOrNull("label") as DisplayObject
            tag.data = "mirror"
        } else if (design == "chem") {
            // Chem is the only tank design that draws a random color when none was given; other
            // designs keep the explicit or template color or set a fixed one.
            if (color == -1) {
                color = COLORS_CHEM.pick()
            }


            val chem = spriteTree.attachContainer(tank, "chem") as DisplayObjectContainer

            // Template.randomise sets iconName only for the chem design, so an explicit chem
            // design without a template gets a random icon.
            var icon = template?.iconName
            if (icon == null) {
                icon = ICONS_CHEM.pick()
            }
            spriteTree.attachChild(chem, checkNotNull(icon)) as DisplayObject
            spriteTree.attachChild(chem, "stripe")
            // About one chem tank in five gets a dirt overlay.
            if (Math.random() < 0.2) spriteTree.attachChild(chem, "dirt")
            val logo = spriteTree.attachChild(chem, "label") as DisplayObject
            logo.data = "mirror"
        } else if (design == "sulfuric") {
            // Forces a fixed body color, so any explicit or template color is ignored.
            val chem = spriteTree.attachContainer(tank, "chem") as DisplayObjectContainer
            (spriteTree.attachChild(chem, "biohazard") as DisplayObject).setColor(0xE1B365)
            (spriteTree.attachChild(chem, "dirt") as DisplayObject).setColor(0x474747)
            // Two "plateRight" children are attached; only the second one is recolored.
            val sulfuricBox = (spriteTree.attachChild(chem, "sulfuric") as DisplayObjectContainer)
            spriteTree.attachChild(chem, "plateRight") as DisplayObject
            val plateRight = spriteTree.attachChild(chem, "plateRight") as DisplayObject
            plateRight.setColor(0x555555)
            val sulfuricLabel = sulfuricBox.getChildByNameOrNull("label") as DisplayObject
            sulfuricLabel.data = "mirror"
            color = 0x686867
        } else if (design == "propane") {
            // Propane keeps the explicit or template color.
            val chem = spriteTree.attachContainer(tank, "chem") as DisplayObjectContainer
            val propane = spriteTree.attachChild(chem, "propane") as DisplayObjectContainer
            val plateRight = spriteTree.attachChild(chem, "plateRight") as DisplayObject
            plateRight.setColor(0x555555)
            propane.data = "mirror"
        } else {
            if (design == "alcohol") {
                val alcohol = spriteTree.attachChild(tank, "alcohol") as DisplayObjectContainer
                alcohol.data = "mirror"
            } else {
                // Example: with no color given, half of oink tanks are white and half dark; a
                // white tank also gets a dark label and label plate.
                if (design == "oink") {
                    if (color == -1) {
                        color = if (Math.random() < 0.5) 0xFFFFFF else 0x46413A
                    }
                    var labelColor = -1
                    if (color == 0xFFFFFF) {
                        labelColor = 0x46413A
                    }

                    val oink = spriteTree.attachChild(tank, "oink") as DisplayObjectContainer
                    // The logo color comes only from a template; see Template.randomise for how it
                    // is chosen.
                    if (logoColor != -1) {
                        oink.setColor(logoColor)
                    }
                    val oinkLabel = oink.getChildByNameOrNull("label") as DisplayObject
                    oinkLabel.data = "mirror"
                    if (labelColor != -1) {
                        oinkLabel.setColor(labelColor)
                    }
                    val oinkLabelPlate = oink.getChildByNameOrNull("plateLabel") as DisplayObject
                    if (labelColor != -1) {
                        oinkLabelPlate.setColor(labelColor)
                    }
                } else if (design == "vegOil") {
                    val vegOil = spriteTree.attachChild(tank, "vegOil") as DisplayObjectContainer
                    val vegOilLabel = vegOil.getChildByNameOrNull("label") as DisplayObject
                    vegOilLabel.data = "mirror"
                    val vegOilLabelPlate = vegOil.getChildByNameOrNull("plateLabel") as DisplayObject
                    vegOilLabelPlate.data = "mirror"
                    // Returning here skips the shared logo and coloring steps, so vegOil and water
                    // tanks keep the colors their sprites were built with.
                    return
                } else if (design == "water") {
                    val water = spriteTree.attachChild(tank, "water")
                    val waterBox = water as DisplayObjectContainer
                    val waterLabel = waterBox.getChildByNameOrNull("label") as DisplayObject
                    waterLabel.data = "mirror"
                    val waterLabelPlate = waterBox.getChildByNameOrNull("plateLabel") as DisplayObject
                    waterLabelPlate.data = "mirror"
                    return
                } else if (design == "empty") {
                    // An empty tank has no decoration, only a fixed dark color.
                    color = 0x46413A
                } else if (design == "well") {
                    // Well and oil are the only designs that set logo; it is built as a separate
                    // sprite centred on the tank.
                    logo = "WellLogo"
                    color = 0xFFDC6B
                }
            }
        }

        if (logo != null) {
            val logoPile = spriteTree.build(logo) as DisplayObject
            logoPile.x = TANK_CENTER_POINT.x * landscapeVectorScale
            logoPile.y = TANK_CENTER_POINT.y * landscapeVectorScale
            // The oil logo is faint; other logos stay fully opaque.
            if (design == "oil") {
                logoPile.setAlpha(0.15f)
            }
            logoPile.data = "mirror"
            tank.addChild(logoPile)
        }
        // color may still be -1 here, for example with a milk or null design and no template or
        // explicit color.
        var colorTransform = body.requestColorTransform()
        ColorTransformUtil.setColor(colorTransform, color)
        body.applyColorTransform()
        colorTransform = rightPlate.requestColorTransform()
        ColorTransformUtil.setColor(colorTransform, color)
        rightPlate.applyColorTransform()
        // Rails are shown only by the oil design above, so only then do they get the tank color.
        if (rails.isVisible()) {
            colorTransform = rails.requestColorTransform()
            ColorTransformUtil.setColor(colorTransform, color)
            rails.applyColorTransform()
        }
    }


    /**
     * A flat car loaded with wood and poles, all with fixed colors; the order of addChild sets the
     * child order, with the car added last.
     */
    private fun randomiseWood() {
        softBlackTrolleyTop()

        val wood = spriteTree.build("Wood") as DisplayObject
        wood.x = WOOD_POINT.x * landscapeVectorScale
        wood.y = WOOD_POINT.y * landscapeVectorScale
        container.addChild(wood)
        wood.name = "wood"
        ColorTransformUtil.setColor(wood.requestColorTransform(), 0xD99647)
        wood.applyColorTransform()

        var pole = spriteTree.build("FlatCarPoles") as DisplayObject
        pole.x = FLAT_CAR_POLES_POINT.x * landscapeVectorScale
        pole.y = FLAT_CAR_POLES_POINT.y * landscapeVectorScale
        container.addChild(pole)
        pole.name = "poles"
        ColorTransformUtil.setColor(pole.requestColorTransform(), 0x785440)
        pole.applyColorTransform()

        var car = spriteTree.build("FlatCar") as DisplayObject
        car.x = FLAT_CAR_POINT.x * landscapeVectorScale
        car.y = FLAT_CAR_POINT.y * landscapeVectorScale
        container.addChild(car)
        car.name = "flatCar"
        ColorTransformUtil.setColor(car.requestColorTransform(), 0x785440)
        car.applyColorTransform()
    }

    /**
     * A set of preset choices for a van; after randomise it can be assigned to GoodsVan.template
     * so several vans share one look.
     */
    class Template {

        /**
         * One of goods van types.
         */
        var type: String? = null

        /**
         * Container/ tank design.
         */
        var design: String? = null
        /**
         * -1 means unset; randomise sets it for ntv vans, for all containers and for milk, chem
         * and oink tanks.
         */
        var primaryColor = -1

        /**
         * To override Oink logo color.
         */
        var logoColor = -1

        /**
         * Load of an open container, like "coal", "sand" or "empty".
         */
        var openContainerLoad = "empty"

        /**
         * Additional parameter for van type.
         * Makes sense for containers, another texture could be used.
         */
        var textureName: String? = null

        /**
         * Additional parameter for van type.
         * Makes sense for tank.
         */
        var iconName: String? = null

        /**
         * Fills in the type and design only when they are null, while several colors and the open
         * container load are replaced every time, even if already set.
         */
        fun randomise() {
            if (type == null) type = VanTypeRandomiser.pick()

            // Only the ntv color keeps a value that was set before.
            if (type == "ntv" && primaryColor == -1) {
                primaryColor = (RandomUtil.randomItem(COLORS_NTV) as Number).toInt()
            }

            if (type == "container") {
                if (design == null) {
                    design = ContainerDesignRandomiser.pick()
                }
                // Container colors are always assigned, from a list that matches the design or
                // from the general list for other designs.
                if (design == "chinese") {
                    primaryColor = COLORS_CHINESE_CONTAINER.pick()
                } else if (design == "sunrise") {
                    primaryColor = COLORS_SUNRISE_CONTAINER.pick()
                } else if (design == "colombos") {
                    primaryColor = COLORS_COLOMBOS_CONTAINER.pick()
                } else if (design == "wheat") {
                    primaryColor = COLORS_WHEAT_CONTAINER.pick()
                } else if (design == "bananas") {
                    primaryColor = COLORS_BANANAS_CONTAINER.pick()
                } else {
                    primaryColor = (RandomUtil.randomItem(COLORS_CONTAINER) as Number).toInt()
                }
            }

            // Always replaced with a random entry from OpenContainerTypes, even if a load was set
            // before.
            if (type == "openContainer") openContainerLoad = RandomUtil.randomString(OpenContainerTypes)


            if (type == "tank") {
                if (design == null) design = TankDesignRandomiser.pick()

                if (design == "milk") {
                    primaryColor = COLORS_MILK.pick()
                }
                // Sets both values, so a van using this template never falls back to its own
                // random icon.
                if (design == "chem") {
                    primaryColor = COLORS_CHEM.pick()
                    iconName = ICONS_CHEM.pick()
                }
                if (design == "oink") {
                    primaryColor = if (Math.random() < 0.5) 0xFFFFFF else 0x46413A
                    // Example: a dark oink tank gets the pink logo color with probability 0.7, so
                    // about 35% of oink templates have it; white tanks keep logoColor at -1.
                    if (primaryColor == 0x46413A) {
                        if (Math.random() < 0.7) logoColor = 0xD77AA2
                    }
                }
            }

        }
    }
}
