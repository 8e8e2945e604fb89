/**
 * @param {string} name
 * @anonymous
 */
function hello(name) {
    var greet = require('greet'), utils = require('utils');
    return {text: greet.say($params.name), first: greet.nameOf(1), plum: require('Item').find(3).name,
            sql: require('dao').query('item.names', {})[1].name, json: utils.json({a: 1}),
            entity: $meta.entities.Item.name, anonymous: $user.anonymous, http: null != require('http').request('http://localhost')};
}
